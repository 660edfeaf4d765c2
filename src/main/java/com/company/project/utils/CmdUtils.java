package com.company.project.utils;

/**
 * Checksum of the terminal's Bluetooth frames.
 */
public class CmdUtils {

    /**
     * XOR of every byte given, the leading '$' included. Callers pass either the frame without
     * its checksum slot, or the whole frame with the slot still 0, which gives the same value.
     */
    public static byte getXor(byte[] datas) {
        // XOR is order-free and x ^ 0 = x, which is why a zero checksum slot leaves the result
        // unchanged.
        byte temp = 0;
        for (byte b : datas) {
            temp ^= b;
        }
        return temp;
    }
}
