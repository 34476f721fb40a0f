/*
 * Computes the MD5 of a string's UTF-8 bytes as 32 lowercase hex characters, logging and returning
 * an empty string if MD5 is unavailable.
 */
package com.norlerio.armorxmail.helper;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/* 雜湊工具 */
public class HashUtils {

    /** 字串的 MD5 (小寫 hex) */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes to two digits, so -1 prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("HashUtils", "MD5 ERROR: " + e.getMessage());
            return "";
        }
    }
}
