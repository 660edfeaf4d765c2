/*
 * Same envelope as ResultJson, but the payload is a list and there are getters only.
 */
package com.company.project.global;

import java.util.List;

/**
 * 列表接口返回的外层：{"code":0,"message":"...","data":[...]}
 */
public class ResultListJson<T> {
    private int code;
    private String message;
    /**
     * Holds one element per entry of the data array.
     */
    private List<T> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getData() {
        return data;
    }
}
