/*
 * Sends one HTTP/1.1 request over a fresh socket and reads the reply into the caller's queue and
 * map. request connects with a 30-second timeout, may send a CONNECT first and wrap the socket in
 * TLS, then writes the head and body and reads the reply. readHead checks the status and collects
 * headers for both the CONNECT reply and the final one. readBody picks chunked, Content-Length or
 * read-to-close framing, built on readLine, chunkSize and copy. The finally block closes the
 * socket on every path.
 */
package com.mirezo.util.http;

import com.mirezo.util.ByteQueue;
import com.mirezo.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * One HTTP/1.1 request per connection, through the proxy when one is given: plain http sends the
 * absolute URL to it, https opens a CONNECT tunnel first. A status outside 2xx throws IOException.
 */
public final class HttpClient {
    /**
     * Milliseconds, used both for connecting and as the read timeout of each blocking read.
     */
    private static final int TIMEOUT = 30000;
    /**
     * May be null, which is what HttpUtil passes when the platform reports no proxy host.
     */
    private final ProxyConfig proxy;

    public HttpClient(ProxyConfig proxy) {
        this.proxy = proxy;
    }

    /**
     * POST when body is non-null, else GET. headers maps a name to a List of values; the response
     * headers go to respHeaders under upper-case names and the body to respBody, either of which
     * may be null.
     */
    public final void request(String url, ByteQueue body, Map headers, ByteQueue respBody, Map respHeaders) throws IOException {
        // Supplies the address to connect to, the Host header, the request path, and the flags
        // that choose tunnelling and TLS.
        HttpRequestTarget target = new HttpRequestTarget(this.proxy, url);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(target.host, target.port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            // hostHeader is the URL's host with its port only when the URL names one.
            int colon = target.hostHeader.lastIndexOf(':');
            String serverName = colon < 0 ? target.hostHeader : target.hostHeader.substring(0, colon);
            if (target.viaProxy) {
                // The CONNECT authority always carries a port. For example, "example.org" becomes
                // "example.org:443".
                String authority = colon < 0 ? target.hostHeader + ":443" : target.hostHeader;
                String connect = "CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n" +
                        (target.proxyAuthorization == null ? "" : "Proxy-Authorization: " + target.proxyAuthorization + "\r\n") + "\r\n";
                // Written straight to the socket stream, so nothing is left waiting in a buffer
                // before the reply is read.
                socket.getOutputStream().write(connect.getBytes("UTF-8"));
                // Read unbuffered, so no byte of the TLS stream is taken from the tunnel.
                readHead(socket.getInputStream());
            }
            if (target.secure) {
                // With autoClose true, TLS is layered on the connected socket, so closing it in
                // finally also closes the raw socket. For example, hostHeader "example.org:8443"
                // gives server name example.org and port 8443.
                socket = startTls(socket, serverName, colon < 0 ? 443 : Integer.parseInt(target.hostHeader.substring(colon + 1)));
            }
            StringBuilder head = new StringBuilder(body == null ? "GET " : "POST ");
            head.append(target.path).append(" HTTP/1.1\r\nHost: ").append(target.hostHeader).append("\r\n");
            // Proxy credentials go here only when no CONNECT was sent; otherwise they went in the
            // CONNECT request.
            if (!target.viaProxy && target.proxyAuthorization != null) {
                head.append("Proxy-Authorization: ").append(target.proxyAuthorization).append("\r\n");
            }
            if (headers != null) {
                for (Object item : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    // Each value becomes its own header line, so a List of two values writes the
                    // name twice.
                    for (Object value : (Iterable) entry.getValue()) {
                        head.append(entry.getKey()).append(": ").append(value).append("\r\n");
                    }
                }
            }
            if (body != null) {
                head.append("Content-Length: ").append(body.getSize()).append("\r\n");
            }
            // Closing after the reply lets a response without length or chunking be read to end of
            // stream, which readBody's last branch depends on.
            head.append("Connection: close\r\n\r\n");
            // Buffered so the head and body leave in few writes; the flush below is what sends
            // them.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(head.toString().getBytes("UTF-8"));
            if (body != null) {
                // A clone shares the buffer, so the caller's queue keeps its bytes.
                StreamUtils.copy(((ByteQueue) body.clone()).asInputStream(), out);
            }
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // Throws on a non-2xx status before any header or body reaches the caller.
            HashMap<String, String> responseHeaders = readHead(in);
            if (respHeaders != null) {
                respHeaders.putAll(responseHeaders);
            }
            if (respBody != null) {
                readBody(in, responseHeaders, respBody.asOutputStream());
            }
        }
        finally {
            socket.close();
        }
    }

    private static Socket startTls(Socket socket, String serverName, int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom take the platform defaults; trust is
            // decided by PlatformTrustManager.
            context.init(null, new TrustManager[]{new PlatformTrustManager()}, null);
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, serverName, port, true);
            // Handshaking here makes TLS failures surface from this call, before the request is
            // written.
            tls.startHandshake();
            return tls;
        }
        catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // The status line and the header lines up to the empty line.
    private static HashMap<String, String> readHead(InputStream in) throws IOException {
        String status = readLine(in);
        int space = status.indexOf(' ');
        // "HTTP/1.1 204 No Content" has its space at index 8 and '2' after it, so it passes.
        // "HTTP/1.1 404 Not Found" throws with the whole line in the message.
        if (space < 0 || !status.startsWith("2", space + 1)) {
            throw new IOException("HTTP status: " + status);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // Stops at the first empty line. A line without a colon, or starting with one, is skipped,
        // and a repeated header keeps only its last value.
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Upper-cased in Locale.US so fixed keys such as "CONTENT-LENGTH" match any case
                // the server sent.
                map.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return map;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the newline is consumed. CR bytes are dropped,
        // so both CRLF and bare LF endings work.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    // Chunked, Content-Length, or up to the end of the stream.
    private static void readBody(InputStream in, HashMap<String, String> headers, OutputStream out) throws IOException {
        String length = headers.get("CONTENT-LENGTH");
        try {
            // Chunked takes precedence when Content-Length is also present.
            if ("chunked".equalsIgnoreCase(headers.get("TRANSFER-ENCODING"))) {
                // A zero-size chunk ends the loop, and any trailer lines after it are left unread.
                for (int n = chunkSize(in); n > 0; n = chunkSize(in)) {
                    copy(in, out, n);
                    // Consumes the line break that follows each chunk's data.
                    readLine(in);
                }
            }
            else if (length != null) {
                copy(in, out, Long.parseLong(length.trim()));
            }
            else {
                // Without framing, the body is copied until the server closes the connection.
                StreamUtils.copy(in, out);
            }
        }
        catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    private static int chunkSize(InputStream in) throws IOException {
        String line = readLine(in);
        int semicolon = line.indexOf(';');
        // Text after ';' is ignored, so "1a;ext=x" gives 26. Non-hex text throws
        // NumberFormatException, which readBody turns into IOException.
        return Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[2048];
        while (count > 0) {
            // Never asks for more than remains, so bytes past the body stay unread. The min is at
            // most 2048, so the int cast cannot overflow.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new EOFException("Connection closed");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }
}
