/*
 * Stand-in for the OS font service (part of the phone's system image, not rebuilt): it keeps the
 * typeface set last and its hash, and refuses a file that is missing or whose SHA-256 is not the
 * hash given.
 */
package com.transsion.os.typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FontManagerService extends IFontManagerService.Stub {
    private static final FontManagerService INSTANCE = new FontManagerService();
    private String typefacePath;
    private String typefaceHash;

    public static FontManagerService get() {
        return INSTANCE;
    }

    @Override
    public synchronized void setDefaultTypeface(String path, String hash) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("no font file " + path);
        }
        if (hash == null || !hash.equalsIgnoreCase(sha256(path))) {
            throw new IllegalArgumentException("hash does not match " + path);
        }
        typefacePath = path;
        typefaceHash = hash;
    }

    @Override
    public synchronized String getCurrentDefaultTypefaceHashCode() {
        return typefaceHash;
    }

    public synchronized String getCurrentDefaultTypefacePath() {
        return typefacePath;
    }

    private static String sha256(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
