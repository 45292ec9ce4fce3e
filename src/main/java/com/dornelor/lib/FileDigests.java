package com.dornelor.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.http.message.BasicNameValuePair;

final class FileDigests {
    FileDigests() {
    }

    /**
     * Each property becomes one pair. String concatenation turns non-string values, such as the
     * Integer VERSION, into text. A non-string key throws ClassCastException. Pair order follows
     * Hashtable enumeration and is not fixed.
     */
    static List toNameValuePairs(Properties data) {
        ArrayList<BasicNameValuePair> res = new ArrayList<BasicNameValuePair>();
        Enumeration e = data.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String val = "" + data.get(key);
            res.add(new BasicNameValuePair(key, val));
        }
        return res;
    }

    static String sha1Hex(File file) throws IOException, NoSuchAlgorithmException {
        return FileDigests.digestHex(file, "SHA-1");
    }

    static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
        return FileDigests.digestHex(file, "MD5");
    }

    static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        return FileDigests.digestHex(file, "SHA-256");
    }

    /**
     * Reads the file in 8 KB blocks and returns upper-case hex, two characters per byte: SHA-1
     * gives 40 characters, MD5 32 and SHA-256 64.
     */
    private static String digestHex(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        InputStream input = new FileInputStream(file);
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[8192];
        while (true) {
            int c;
            if ((c = input.read(buffer)) == -1) {
                input.close();
                byte[] dBytes = digest.digest();
                StringBuilder result = new StringBuilder(dBytes.length * 2);
                int i = 0;
                while (true) {
                    if (i >= dBytes.length) {
                        return result.toString();
                    }
                    // Masking avoids sign extension. For example, byte 0xA7 (-89) gives high 10
                    // and low 7 and is written "A7".
                    int low = dBytes[i] & 15;
                    int high = (dBytes[i] & 240) >> 4;
                    String hex = "0123456789ABCDEF";
                    result.append(hex.charAt(high));
                    result.append(hex.charAt(low));
                    ++i;
                }
            }
            digest.update(buffer, 0, c);
        }
    }
}
