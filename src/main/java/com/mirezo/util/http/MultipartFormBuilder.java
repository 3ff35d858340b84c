/*
 * Builds a multipart/form-data request body and its Content-Type header, with the body held in one
 * ByteQueue. A random boundary is chosen at construction. Each addField or writePartHeader call
 * appends a delimiter and part headers, and callers append file content to getBody() after
 * writePartHeader. finish appends the closing delimiter once all parts are written.
 */
package com.mirezo.util.http;

import com.mirezo.util.ByteQueue;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Random;

public final class MultipartFormBuilder {
    private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();
    private static Random random = new Random();
    private static final byte[] EQUALS = new byte[]{'='};
    private static final byte[] AMPERSAND = new byte[]{'&'};
    private static final byte[] QUOTE = new byte[]{'\"'};
    private static final byte[] DASHES = new byte[]{'-', '-'};
    private static final byte[] CRLF = new byte[]{'\r', '\n'};
    private static final byte[] CONTENT_DISPOSITION_PREFIX = "Content-Disposition: form-data; name=\"".getBytes();
    private static final byte[] FILENAME_PREFIX = "; filename=\"".getBytes();
    private static final byte[] CONTENT_TYPE_PREFIX = "Content-Type: ".getBytes();
    private ByteQueue body;
    /**
     * Request headers keyed by name, each value a single-element list; insertion order is kept.
     */
    private LinkedHashMap headers;
    /**
     * Set after the first part, so later parts are preceded by the CRLF that ends the previous
     * part's content.
     */
    private boolean hasParts;
    private String boundary;
    private byte[] boundaryBytes;
    private boolean multipart;
    private String charsetName;

    public MultipartFormBuilder(Charset charset) {
        this.body = new ByteQueue();
        this.headers = new LinkedHashMap();
        this.hasParts = false;
        this.boundary = null;
        this.boundaryBytes = null;
        this.multipart = true;
        this.charsetName = charset.name();
        this.boundary = generateBoundary();
        this.boundaryBytes = this.boundary.getBytes();
        // The boundary in this header must match the bytes written between parts.
        this.headers.put("Content-Type", Collections.singletonList("multipart/form-data; boundary=" + this.boundary));
    }

    private byte[] urlEncodeBytes(String data) {
        try {
            return URLEncoder.encode(data, this.charsetName).getBytes();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // 16 random bytes as 32 lowercase hex digits.
    private static String generateBoundary() {
        byte[] buf = new byte[16];
        random.nextBytes(buf);
        byte[] out = new byte[(16 * 2)];
        for (int i = 0; i < 16; i++) {
            // Masking before the shift avoids sign extension: byte -89 (0xa7) & 240 = 160, and >>>
            // 4 gives 10, which is 'a'; & 15 gives 7, which is '7'.
            out[i * 2] = HEX_DIGITS[(buf[i] & 240) >>> 4];
            out[(i * 2) + 1] = HEX_DIGITS[buf[i] & 15];
        }
        return new String(out);
    }

    public final ByteQueue getBody() {
        return this.body;
    }

    public final void addField(String key, String value) {
        if (this.multipart) {
            writePartHeader(key, null, null);
            try {
                // Field values are encoded in the builder's charset; an unsupported charset name
                // surfaces as a RuntimeException.
                this.body.append(value.getBytes(this.charsetName));
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            if (this.hasParts) {
                this.body.append(AMPERSAND);
            }
            this.hasParts = true;
            this.body.append(urlEncodeBytes(key)).append(EQUALS).append(urlEncodeBytes(value));
        }
    }

    /**
     * Writes --boundary CRLF, a Content-Disposition line with the name and an optional filename,
     * an optional Content-Type line, and the blank line that separates part headers from content.
     */
    public final void writePartHeader(String name, String filePath, String contentType) {
        if (this.hasParts) {
            this.body.append(CRLF);
        }
        this.hasParts = true;
        this.body.append(DASHES).append(this.boundaryBytes).append(CRLF);
        try {
            this.body.append(CONTENT_DISPOSITION_PREFIX).append(name.getBytes(this.charsetName)).append(QUOTE);
            if (filePath != null) {
                this.body.append(FILENAME_PREFIX).append(filePath.getBytes(this.charsetName)).append(QUOTE);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.body.append(CRLF);
        if (contentType != null) {
            this.body.append(CONTENT_TYPE_PREFIX).append(contentType.getBytes()).append(CRLF);
        }
        this.body.append(CRLF);
    }

    public final LinkedHashMap getHeaders() {
        return this.headers;
    }

    public final void finish() {
        if (this.hasParts) {
            // Ends the last part's content before the closing --boundary--; with no parts, only
            // the closing delimiter is written.
            this.body.append(CRLF);
        }
        this.body.append(DASHES).append(this.boundaryBytes).append(DASHES).append(CRLF);
    }
}
