/*
 * Holds the proxy host and port read by HttpRequestTarget; a non-null user enables Basic proxy
 * authorization.
 */
package com.mirezo.util.http;

public final class ProxyConfig {
    String host;
    int port;
    String user;
    String password;

    public ProxyConfig(String host, int port) {
        this.host = host;
        this.port = port;
        this.user = null;
        this.password = null;
    }
}
