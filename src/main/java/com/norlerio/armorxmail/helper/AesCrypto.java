/*
 * Encrypts and decrypts strings for requests: text is UTF-8 encoded, run through a Cipher that
 * cipher builds fresh on each call from the key and IV strings, and carried as Base64. Both public
 * methods turn every crypto failure into an unchecked IllegalStateException, so callers handle no
 * checked exceptions.
 */
package com.norlerio.armorxmail.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encryption of the box_mobileapi protocol: AES/CBC/PKCS5Padding, Base64 text.
 * The key string becomes its SHA-256 digest (AES-256), the IV string its MD5 digest.
 */
public class AesCrypto {

    public static String encrypt(String key, String iv, String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String key, String iv, String text) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is wrapped the
            // same way as a wrong key or bad padding.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(out, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // MD5's 16 bytes match the AES block size that CBC requires for its IV.
        byte[] ivBytes = MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
