/*
 * Encrypts UTF-8 text with a fresh random IV per call and returns IV plus cipher text, which
 * decrypt splits again.
 */
package com.transsion.mirabex.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding; the 16-byte random IV leads the cipher text.
 */
public class AesCipher {
    private final SecretKeySpec key;

    public AesCipher(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A new IV each call makes the same text encrypt differently every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Five bytes of text pad to one 16-byte block, giving 16 + 16 = 32 bytes; sixteen
            // bytes of text give 16 + 32 = 48.
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            // This also covers a key that is not 16, 24 or 32 bytes long, which init rejects.
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // data must hold at least the 16 IV bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
