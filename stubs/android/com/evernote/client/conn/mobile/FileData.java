package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Evernote Android SDK session classes (FileData): a resource body taken from a
 * file, with the body hash the caller computed.
 */
public class FileData extends Data {

    public FileData(byte[] bodyHash, File file) throws IOException {
        byte[] body = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < body.length && (n = in.read(body, off, body.length - off)) != -1) {
                off += n;
            }
        } finally {
            in.close();
        }
        setBodyHash(bodyHash);
        setBody(body);
        setSize(body.length);
    }
}
