/*
 * Turns a URL and an optional ProxyConfig into the connection endpoint and request-line parts for
 * an HTTP request. Without a proxy, host and port come from the URL; with one, they are replaced
 * by the proxy's, and the path and credentials are adjusted for proxying.
 */
package com.mirezo.util.http;

import android.util.Base64;

import java.io.IOException;
import java.net.URL;

final class HttpRequestTarget {
    boolean secure;
    String host;
    int port;
    String path;
    String hostHeader;
    boolean viaProxy;
    String proxyAuthorization;

    HttpRequestTarget(ProxyConfig config, String url) {
        int urlPort;
        String urlQuery;
        try {
            URL urlObj = new URL(url);
            urlPort = urlObj.getPort();
            urlQuery = urlObj.getQuery();
            this.secure = urlObj.getProtocol().equals("https");
            this.host = urlObj.getHost();
            // A URL without an explicit port reports -1, so the scheme default (80 or 443) is used
            // while hostHeader omits the port.
            this.port = urlPort == -1 ? urlObj.getDefaultPort() : urlPort;
            this.path = urlObj.getPath() + (urlQuery == null ? "" : "?" + urlQuery);
            this.hostHeader = urlObj.getHost() + (urlPort == -1 ? "" : ":" + urlPort);
        }
        catch (IOException e) {
            // new URL throws MalformedURLException, an IOException, for bad input; the target then
            // falls back to localhost, port 80, path /.
            this.secure = false;
            this.host = "localhost";
            this.port = 80;
            this.path = "/";
            this.hostHeader = "localhost";
        }
        this.viaProxy = false;
        if (config == null) {
            this.proxyAuthorization = null;
            return;
        }
        this.host = config.host;
        this.port = config.port;
        if (this.secure) {
            // HTTPS keeps the origin-form path and only flags that the connection goes through the
            // proxy.
            this.viaProxy = true;
        }
        else {
            // Plain HTTP through a proxy uses the absolute URL as request target.
            this.path = "http://" + this.hostHeader + this.path;
        }
        if (config.user != null) {
            // NO_WRAP keeps the Base64 value on one header line; a null password is sent as empty,
            // encoding "user:".
            this.proxyAuthorization = "Basic " + Base64.encodeToString((config.user + ":" + (config.password == null ? "" : config.password)).getBytes(), Base64.NO_WRAP);
        }
    }
}
