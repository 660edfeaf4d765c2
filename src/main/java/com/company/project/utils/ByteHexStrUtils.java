package com.company.project.utils;

import java.nio.charset.Charset;

/**
 * Conversions between bytes, hex text and the ASCII command codes of the terminal's frames.
 */
public class ByteHexStrUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Hex text of the bytes, two digits each, no separators (it is fed to
     * {@code Long.parseLong(.., 16)}). Null or empty gives null.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            // Masking after the shift drops the sign bits; e.g. byte -1 gives "ff", 0x0a gives
            // "0a".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Bytes of a hex text, either case; an odd last digit is dropped. Null or empty gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Trimmed only after the empty check, so blank text gives an empty array, not null.
        hexString = hexString.trim();
        // e.g. "abc" gives the single byte 0xab.
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            d[i] = (byte) ((Character.digit(hexString.charAt(2 * i), 16) << 4)
                    | Character.digit(hexString.charAt(2 * i + 1), 16));
        }
        return d;
    }

    /**
     * The bytes read as ASCII text, e.g. the command code {'B','7'} gives "B7".
     */
    public static String getStringForBytes(byte[] bytes) {
        // Bytes above 0x7f decode to the replacement character.
        return new String(bytes, Charset.forName("US-ASCII"));
    }
}
