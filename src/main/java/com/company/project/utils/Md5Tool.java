package com.company.project.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 keys, used as cache file names.
 */
public class Md5Tool {

    /**
     * Lower-case hex MD5 of the UTF-8 text; if MD5 were missing, the text's hash code instead.
     */
    public static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) {
                // Masked to 0-255 so each byte prints as exactly two digits, e.g. -1 gives "ff";
                // the key is always 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
