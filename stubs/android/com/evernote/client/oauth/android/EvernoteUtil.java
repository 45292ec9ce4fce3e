package com.evernote.client.oauth.android;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Evernote Android SDK session classes (EvernoteUtil): the MD5 body hash of a
 * resource and its hex form, as en-media tags name it.
 */
public final class EvernoteUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private EvernoteUtil() {
    }

    /** The MD5 digest of everything the stream holds; the stream is read to its end. */
    public static byte[] hash(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
        }
        return digest.digest();
    }

    /** Lower-case hex, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
