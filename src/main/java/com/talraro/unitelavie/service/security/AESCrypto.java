/*
 * Symmetric encryption helper in two layers. The byte methods run the AES cipher, and the text
 * methods wrap them with UTF-8 and Base64 so the result fits in a JSON string field. All four
 * methods are static and share the fixed key and IV through cipher(), which builds a new Cipher
 * for each call.
 */
package com.talraro.unitelavie.service.security;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with one application-wide key and IV. Every packet body and the group
 * password inside Connect/Accept go through here, so both ends of a connection must use this same
 * key. Failures never throw: the byte and text forms return null instead.
 */
public class AESCrypto {
    private static final String TAG = "AESCrypto";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Sixteen bytes, so the cipher runs as AES-128. Changing any byte makes every existing
     * ciphertext undecryptable and breaks exchange with peers that hold the old key.
     */
    private static final byte[] KEY = {
            (byte) 0x08, (byte) 0x0F, (byte) 0x44, (byte) 0x16, (byte) 0x63, (byte) 0x15, (byte) 0xB9, (byte) 0x51,
            (byte) 0x26, (byte) 0xCC, (byte) 0x99, (byte) 0x5A, (byte) 0x10, (byte) 0x7E, (byte) 0x2F, (byte) 0x0D
    };

    /**
     * CBC needs an IV of exactly one 16-byte block, and this same IV is used for every message.
     */
    private static final byte[] IV = {
            (byte) 0x18, (byte) 0x12, (byte) 0x05, (byte) 0xAF, (byte) 0xA0, (byte) 0x02, (byte) 0x75, (byte) 0xCE,
            (byte) 0x1E, (byte) 0xB6, (byte) 0xC7, (byte) 0x66, (byte) 0x14, (byte) 0x64, (byte) 0x84, (byte) 0x96
    };

    private AESCrypto() {
        // blank
    }

    /**
     * Returns null for null input or when the cipher fails.
     */
    public static byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so the output is the next multiple of 16: 0
            // bytes give 16, and 20 bytes give 32.
            return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "method: encrypt, exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for null or empty input and for data that is not valid ciphertext under this
     * key (wrong length or bad padding).
     */
    public static byte[] decrypt(byte[] data) {
        // Empty input cannot be valid ciphertext, because every ciphertext is at least one block
        // long.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // A wrong key or corrupted data usually fails the padding check and throws, which is
            // caught below. If the padding happens to look valid, wrong bytes come back instead of
            // null.
            return cipher(Cipher.DECRYPT_MODE).doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "method: decrypt, exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * UTF-8 text in, Base64 ciphertext out; null in gives null.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        byte[] encrypted = encrypt(text.getBytes(StandardCharsets.UTF_8));
        return encrypted == null ? null : Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Base64 ciphertext in, UTF-8 text out; null when the text is not Base64 or does not decrypt.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The basic decoder throws IllegalArgumentException on line breaks or characters
            // outside the standard alphabet. Cipher failures come back from the byte method as
            // null instead.
            byte[] decrypted = decrypt(Base64.getDecoder().decode(text));
            return decrypted == null ? null : new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "method: decrypt, exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * A fresh Cipher per call, since Cipher instances are not thread-safe.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Provider or key errors surface as an Exception to each caller's catch.
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
