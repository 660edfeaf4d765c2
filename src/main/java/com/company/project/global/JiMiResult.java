/*
 * Response envelope of a status code, a message and typed data.
 */
package com.company.project.global;

/**
 * 另一种接口外层，只在 DataServer.getJiMiResultModel 中作为解析类型
 */
public class JiMiResult<T> {
    private int code;
    private String message;
    private T data;
}
