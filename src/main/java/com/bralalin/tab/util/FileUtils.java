package com.bralalin.tab.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /** The file's UTF-8 text, or null where it can't be read. */
    public String readText(String path) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            // copy closes the file stream, and the in-memory stream needs no close.
            copy(new FileInputStream(path), text);
        } catch (IOException e) {
            Logger.log("can't read " + path + ": " + e);
            // Null rather than empty text, so callers can tell an unreadable file from an empty
            // one.
            return null;
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Copies all of in to out and closes in. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Stops at -1, the end of the stream. With an 8192-byte buffer, read never returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes in even when reading or writing fails. out stays open for the caller.
            in.close();
        }
    }
}
