package com.transsion.mirabex.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * AES keys travel as Base64 text. Key 0, which fetches the others, is derived from the app id.
 */
public final class AesKeys {
    private AesKeys() {
    }

    public static byte[] decodeKey(String key) {
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /** The first 16 bytes of SHA-256(appId), as Base64. */
    public static String initialKey(String appId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, 0, 16, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
