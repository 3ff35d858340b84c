package com.syviria.util;

import android.net.Proxy;

import com.mirezo.util.ByteQueue;
import com.mirezo.util.http.HttpClient;
import com.mirezo.util.http.ProxyConfig;

import java.io.IOException;
import java.util.Map;

/**
 * HTTP requests through the platform's proxy. Request headers map a name to a List of values;
 * response headers come back under upper-case names.
 */
public final class HttpUtil {
    public static void post(String url, Map headers, ByteQueue respBody, Map respHeaders) throws IOException {
        request(url, new ByteQueue(), headers, respBody, respHeaders);
    }

    public static void postWithData(String url, ByteQueue body, Map headers, ByteQueue respBody, Map respHeaders) throws IOException {
        request(url, body, headers, respBody, respHeaders);
    }

    public static void request(String url, Map headers, ByteQueue respBody, Map respHeaders) throws IOException {
        request(url, null, headers, respBody, respHeaders);
    }

    /**
     * POST when body is non-null, else GET.
     */
    public static void request(String url, ByteQueue body, Map headers, ByteQueue respBody, Map respHeaders) throws IOException {
        String host = Proxy.getDefaultHost();
        new HttpClient(host == null ? null : new ProxyConfig(host, Proxy.getDefaultPort())).request(url, body, headers, respBody, respHeaders);
    }
}
