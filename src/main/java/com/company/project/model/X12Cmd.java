/*
 * A0 and A2 repeat X10Cmd's codes; BF differs from X10Cmd's BM.
 */
package com.company.project.model;

public class X12Cmd {

    public static final String A0 = "A0";//读取设备当前状态
    public static final String A2 = "A2";//修改设备状态
    public static final String BF = "BF";//读取模组版本
}
