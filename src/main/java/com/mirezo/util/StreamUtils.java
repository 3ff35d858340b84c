/*
 * Copies an input stream to an output stream in 2048-byte chunks until read returns 0 or -1,
 * leaving both streams open and unflushed.
 */
package com.mirezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            int n = in.read(buffer);
            if (n <= 0) {
                return;
            }
            out.write(buffer, 0, n);
        }
    }
}
