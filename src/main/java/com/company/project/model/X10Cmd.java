/*
 * Two-character command codes held as string constants, compared by value when building or
 * matching device commands.
 */
package com.company.project.model;

public class X10Cmd {
    public static final String A0 = "A0";//读取设备当前状态
    public static final String A2 = "A2";//修改设备状态
    public static final String B0 = "B0";//  读取电池电压指令
    public static final String BM = "BM";//读取模组版本
    public static final String BL = "BL";//  读取黑匣子版本
}
