/*
 * Exercises HttpUtil end to end against the server from StandInServer. It checks that request
 * headers, given as name-to-list maps, go out and that response headers come back under upper-case
 * keys, over both http and https. It also covers text and binary bodies, a multipart upload, and
 * failures surfacing as IOException. A separate case checks that a cloned ByteQueue stays
 * independent.
 */
package com.syviria.util;

import com.mirezo.util.ByteQueue;
import com.mirezo.util.http.MultipartFormBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import standin.StandInServer;

import static org.junit.Assert.*;

public class HttpUtilTest {
    private StandInServer server;

    /**
     * Each test gets a freshly started server, so users, captchas and posts from one test do not
     * carry into the next.
     */
    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    /**
     * Builds headers in the shape HttpUtil sends: each name maps to a one-element list, and
     * arguments alternate name and value.
     */
    private static LinkedHashMap headers(String... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], Collections.singletonList(pairs[i + 1]));
        }
        return map;
    }

    @Test
    public void httpAndHttpsThroughProxyCarryHeadersBothWays() throws IOException {
        server.addUser("张三丰", "secret1");
        // The same response map is reused across requests and cleared before each one, so an
        // assertion never sees a header left from an earlier call.
        HashMap resp = new HashMap();
        // https: CONNECT + TLS; request headers out, upper-case response headers back.
        HttpUtil.post("https://www.usercenter.example/users/?cmd=weibo", headers("Login-UserName",
                URLEncoder.encode("张三丰", "UTF-8"), "Login-Password", "secret1"), null, resp);
        assertEquals("login", resp.get("LOGIN-RESULT"));
        // The cookie from the login response is what authenticates the following arena request.
        String cookie = (String) resp.get("LOGIN-COOKIE");
        assertNotNull(cookie);
        // http: absolute URL to the proxy, login headers read by the arena.
        ByteQueue body = new ByteQueue();
        resp.clear();
        HttpUtil.request("http://www.chess-portal.example/xqarena/?cmd=load", headers("Login-UserName",
                URLEncoder.encode("张三丰", "UTF-8"), "Login-Cookie", cookie), body, resp);
        assertEquals("ok", resp.get("ARENA-RESULT"));
        // The arena body is pipe-separated and must match exactly, except for one field that may
        // be any digits.
        assertTrue(body.decode("UTF-8").matches("-1\\|0\\|1500\\|\\d+\\|0\\|0\\|3\\|"));
        // GET with a binary body and a header; then a POST body (postWithData).
        ByteQueue png = new ByteQueue();
        resp.clear();
        // A null header map is allowed; the captcha image comes back as the body and its session
        // id in a header.
        HttpUtil.request("https://www.usercenter.example/users/?cmd=captcha", null, png, resp);
        String session = (String) resp.get("CAPTCHA-SESSIONID");
        assertEquals(server.lastCaptchaSession(), session);
        // ISO-8859-1 maps each byte to one char, so the binary PNG signature can be compared as a
        // string.
        assertTrue(png.decode("ISO-8859-1").startsWith("\u0089PNG"));
        ByteQueue text = new ByteQueue().append("意见 & 建议".getBytes("UTF-8"));
        resp.clear();
        // The captcha answer is looked up from the server for this session, so the suggestion
        // passes its check.
        HttpUtil.postWithData("https://www.usercenter.example/users/?cmd=suggest&referer=xqwdroid", text,
                headers("Suggest-Email", "a@b.c", "Suggest-SessionId", session, "Suggest-Captcha",
                        server.captchaFor(session), "Suggest-Charset", "UTF-8"), null, resp);
        assertEquals("ok", resp.get("SUGGEST-RESULT"));
        String[] last = server.suggestions().get(server.suggestions().size() - 1);
        // The stored email and text must match what was sent, showing the UTF-8 body, including
        // the ampersand, arrives unchanged.
        assertEquals("a@b.c|意见 & 建议", last[0] + "|" + last[1]);
    }

    @Test
    public void multipartUploadReachesWeibo() throws IOException {
        String token = server.issueWeiboToken("42", "棋手");
        byte[] pic = new byte[3000];
        // A fixed seed keeps the image bytes the same on every run.
        new java.util.Random(7).nextBytes(pic);
        MultipartFormBuilder builder = new MultipartFormBuilder(StandardCharsets.UTF_8);
        builder.addField("access_token", token);
        // The status is URL-encoded in the form field; the reply and the stored post must show it
        // decoded.
        builder.addField("status", URLEncoder.encode("红方胜 \"好棋\"", "UTF-8"));
        builder.writePartHeader("pic", "pic.png", "image/png");
        builder.getBody().asOutputStream().write(pic);
        builder.finish();
        ByteQueue resp = new ByteQueue();
        // This overload takes the body before the headers and collects the reply into a ByteQueue;
        // null means response headers are not gathered.
        HttpUtil.request("https://api.weibo.com/2/statuses/upload.json", builder.getBody(), builder.getHeaders(), resp, null);
        // The server numbers posts from 1, so the new post's id equals the count of posts.
        int n = server.posts().size();
        assertEquals("{\"id\":" + n + ",\"text\":\"红方胜 \\\"好棋\\\"\"}", resp.decode("UTF-8"));
        assertArrayEquals(new String[]{token, "红方胜 \"好棋\""}, server.posts().get(n - 1));
        assertTrue(Arrays.equals(pic, server.postImage(n - 1)));
    }

    @Test
    public void clonedBodyKeepsItsBytesWhenTheQueueCompacts() throws IOException {
        ByteQueue queue = new ByteQueue().append("0123456789abcdefghij".getBytes("UTF-8"));
        // The clone is taken before the original is drained and refilled, the point where a queue
        // could move or reuse its storage.
        ByteQueue clone = (ByteQueue) queue.clone();
        // Drains the first 10 bytes, leaving the letters a to j at the front of the queue.
        queue.drainTo(new byte[10], 0, 10);
        queue.append("KLMNOPQRSTUVWXYZ".getBytes("UTF-8"));
        assertEquals("0123456789abcdefghij", clone.decode("UTF-8"));
        assertEquals("abcdefghijKLMNOPQRSTUVWXYZ", queue.decode("UTF-8"));
    }

    @Test
    public void unreachableServerAndErrorStatusThrow() throws IOException {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // proxied request is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            HttpUtil.request("http://www.chess-portal.example/xqarena/?cmd=ranklist", null, new ByteQueue(), null);
            fail();
        } catch (IOException expected) {
        } finally {
            // The old proxy port is put back even on failure, so later requests reach the server
            // again.
            System.setProperty("http.proxyPort", port);
        }
        try {
            HttpUtil.request("https://api.weibo.com/2/nothing.json", null, new ByteQueue(), null);
            fail();
        } catch (IOException expected) {
            // An error status becomes an IOException whose message carries the status code.
            assertTrue(expected.getMessage().contains("404"));
        }
    }
}
