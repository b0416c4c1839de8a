/*
 * Turns a string into its MD5 digest written as hex.
 */
package com.bratero.radar.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    /**
     * 文本UTF-8字节的MD5，32位小写十六进制
     */
    public static String getMD5Text(String text) {
        try {
            // A null text throws NullPointerException here, before the try's catch can matter.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A negative byte is formatted as its unsigned value, so -1 gives "ff"; two digits
                // per byte make 16 bytes into 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new RuntimeException(e);
        }
    }
}
