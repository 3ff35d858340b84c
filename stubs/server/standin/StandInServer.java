// Stand-in for the user centre, arena, rank list and Weibo API servers, reached as the app's HTTP proxy.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers absolute-URL proxy requests (http) and CONNECT tunnels (https, TLS with the certificate in
 * stubs/server/standin.p12), one daemon thread per connection, from records kept in memory.
 */
public final class StandInServer {
    private static final String EXPIRED = "{\"error\":\"expired_token\",\"error_code\":21327}";
    private static final int[][] SEGMENTS = {{0, 0, 12, 3}, {9, 0, 3, 12}, {9, 10, 3, 12}, {0, 19, 12, 3},
            {0, 10, 3, 12}, {0, 0, 3, 12}, {0, 9, 12, 3}};
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
    private static StandInServer instance;
    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final List<String[]> posts = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private final List<String[]> suggestions = new ArrayList<>();
    private String lastSession;

    private static final class User {
        String name, password, cookie, email, weiboId, movelist = "";
        int netWins, rating = 1500, freeUndos = 3, balance, opponent = -1;
        boolean vip;
    }

    private StandInServer(File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /** The one server of this class loader; points the platform proxy and trust store at it. */
    public static synchronized StandInServer start() {
        File keystore = new File("stubs/server/standin.p12").getAbsoluteFile();
        if (instance == null) {
            try {
                instance = new StandInServer(keystore);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call: a server of another class loader may have taken the properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.listener.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in server (HTTP proxy) on 127.0.0.1:" + start().listener.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized String issueWeiboToken(String uid, String screenName) {
        String token = hex();
        tokens.put(token, new String[]{uid, screenName});
        return token;
    }

    public synchronized void expireToken(String token) { tokens.remove(token); }

    public synchronized String captchaFor(String sessionId) { return captchas.get(sessionId); }

    public synchronized String lastCaptchaSession() { return lastSession; }

    public synchronized List<String[]> posts() { return new ArrayList<>(posts); }

    public synchronized byte[] postImage(int i) { return images.get(i); }

    public synchronized List<String[]> suggestions() { return new ArrayList<>(suggestions); }

    public synchronized void addUser(String name, String password) { newUser(name, password); }

    public synchronized int[] arenaRecord(String name) {
        User u = users.get(name);
        return new int[]{u.netWins, u.rating, u.freeUndos, u.opponent};
    }

    public synchronized void setNetWins(String name, int n) { users.get(name).netWins = n; }

    public synchronized void setFreeUndos(String name, int n) { users.get(name).freeUndos = n; }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "standin");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket raw) {
        try (Socket socket = raw) {
            Socket s = socket;
            String line = readLine(s.getInputStream());
            Map<String, String> head = readHeaders(s.getInputStream());
            String host = null;
            if (line.startsWith("CONNECT ")) {
                host = line.substring(8, line.lastIndexOf(' ')).replaceFirst(":\\d+$", "");
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                SSLSocket tunnel = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                tunnel.setUseClientMode(false);
                s = tunnel;
                line = readLine(s.getInputStream());
                head = readHeaders(s.getInputStream());
            }
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            if (host == null) {
                if (!target.startsWith("http://")) {
                    throw new IOException("Not a proxy request: " + line);
                }
                target = target.substring(7);
                host = target.substring(0, target.indexOf('/')).replaceFirst(":\\d+$", "");
                target = target.substring(target.indexOf('/'));
            }
            byte[] body = s.getInputStream().readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0").trim()));
            Map<String, String> reply = new LinkedHashMap<>();
            byte[] answer = handle(host, target, head, body, reply);
            StringBuilder out = new StringBuilder(answer == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
            reply.forEach((k, v) -> out.append(k).append(": ").append(v).append("\r\n"));
            answer = answer == null ? new byte[0] : answer;
            out.append("Content-Length: ").append(answer.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream o = s.getOutputStream();
            o.write(out.toString().getBytes(UTF_8));
            o.write(answer);
            o.flush();
            s.close();
        } catch (IOException e) {
            // The client sees the connection end.
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(UTF_8);
    }

    // Header names in lower case.
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> head = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return head;
    }

    private synchronized byte[] handle(String host, String target, Map<String, String> q, byte[] body,
            Map<String, String> reply) throws IOException {
        int mark = target.indexOf('?');
        Map<String, String> p = new HashMap<>();
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(pair.substring(0, eq), dec(pair.substring(eq + 1)));
                }
            }
        }
        String cmd = p.getOrDefault("cmd", "");
        switch (host + (mark < 0 ? target : target.substring(0, mark))) {
            case "www.usercenter.example/users/":
                return userCentre(cmd, q, body, reply);
            case "www.chess-portal.example/xqarena/":
                return arena(cmd, p, q, reply);
            // A known token yields a body holding only screen_name, and the uid and screen_name
            // query parameters are ignored; the real Weibo users/show call reads uid or
            // screen_name to choose the user and returns a full user object with id, name and many
            // more fields.
            case "api.weibo.com/2/users/show.json":
                String[] t = tokens.get(p.get("access_token"));
                return (t == null ? EXPIRED : "{\"screen_name\":" + json(t[1]) + "}").getBytes(UTF_8);
            case "api.weibo.com/2/statuses/upload.json":
                return upload(q.get("content-type"), body);
            default:
                return null;
        }
    }

    private byte[] userCentre(String cmd, Map<String, String> q, byte[] body, Map<String, String> reply) throws IOException {
        switch (cmd) {
            case "captcha":
                lastSession = hex();
                String code = String.format("%04d", random.nextInt(10000));
                captchas.put(lastSession, code);
                reply.put("CAPTCHA-SESSIONID", lastSession);
                return png(code);
            case "register":
                reply.put("REGISTER-RESULT", register(dec(q.get("register-username")), q.get("register-password"),
                        q.get("register-email"), q.get("register-sessionid"), q.get("register-captcha")));
                return new byte[0];
            case "suggest":
                String email = q.get("suggest-email"), text = new String(body, UTF_8), captcha = q.get("suggest-captcha");
                String result = blank(email) || blank(text) || blank(captcha) ? "empty"
                        : checkCaptcha(q.get("suggest-sessionid"), captcha);
                if (result == null) {
                    result = email.indexOf('@') < 0 ? "email" : "ok";
                }
                if (result.equals("ok")) {
                    suggestions.add(new String[]{email, text});
                }
                reply.put("SUGGEST-RESULT", result);
                return new byte[0];
            case "weibo":
                login(q.get("login-accesstoken"), q.get("login-weiboid"), dec(q.get("login-username")),
                        q.get("login-password"), reply);
                return new byte[0];
            default:
                return null;
        }
    }

    private String register(String name, String password, String email, String session, String captcha) {
        if (blank(name) || blank(password) || blank(email) || blank(captcha)) {
            return "empty";
        }
        String result = checkCaptcha(session, captcha);
        if (result == null) {
            result = email.indexOf('@') < 0 ? "email" : name.length() < 3 || password.length() < 6 ? "tooshort"
                    : name.length() > 15 ? "toolong" : users.containsKey(name) ? "username" : null;
        }
        if (result != null) {
            return result;
        }
        newUser(name, password).email = email;
        return "ok";
    }

    // Null when the code matches; the session is used up either way.
    private String checkCaptcha(String session, String captcha) {
        String code = session == null ? null : captchas.remove(session);
        return code == null ? "expired" : code.equals(captcha.trim()) ? null : "captcha";
    }

    private void login(String token, String weiboId, String name, String password, Map<String, String> reply) {
        String[] weibo = token == null ? null : tokens.get(token);
        boolean weiboOk = weibo != null && weibo[0].equals(weiboId);
        User user;
        String result = null;
        if (password != null) {
            user = name == null ? null : users.get(name);
            if (user == null || !password.equals(user.password) && !password.equals(user.cookie)) {
                result = "error";
            } else if (weiboOk && user.weiboId == null) {
                user.weiboId = weiboId;
            }
        } else if (!weiboOk) {
            user = null;
            result = "auth";
        } else {
            user = users.values().stream().filter(u -> weiboId.equals(u.weiboId)).findFirst().orElse(null);
            if (user != null) {
                result = blank(name) || name.equals(user.name) ? null : "error";
            } else if (blank(name)) {
                reply.put("LOGIN-RESULT", "register");
                reply.put("LOGIN-SCREENNAME", URLEncoder.encode(weibo[1], UTF_8));
                return;
            } else {
                result = name.length() < 3 ? "tooshort" : name.length() > 15 ? "toolong"
                        : users.containsKey(name) ? "username" : null;
                if (result == null) {
                    user = newUser(name, hex());
                    user.weiboId = weiboId;
                }
            }
        }
        reply.put("LOGIN-RESULT", result == null ? "login" : result);
        if (result == null) {
            reply.put("LOGIN-USERNAME", URLEncoder.encode(user.name, UTF_8));
            reply.put("LOGIN-COOKIE", user.cookie);
        }
    }

    private byte[] arena(String cmd, Map<String, String> p, Map<String, String> q, Map<String, String> reply) {
        List<User> ranked = new ArrayList<>(users.values());
        ranked.sort(Comparator.comparingInt((User u) -> -u.rating).thenComparing(u -> u.name));
        if (cmd.equals("ranklist")) {
            StringBuilder list = new StringBuilder();
            for (User u : ranked) {
                list.append(list.length() == 0 ? "" : "\r\n").append(u.rating).append('|').append(u.name);
            }
            return list.toString().getBytes(UTF_8);
        }
        User u = users.get(dec(q.get("login-username")));
        if (u == null || !u.cookie.equals(q.get("login-cookie"))) {
            reply.put("ARENA-RESULT", "login");
            return new byte[0];
        }
        String answer;
        switch (cmd) {
            case "load":
                answer = u.opponent + "|" + u.netWins + "|" + u.rating + "|" + (ranked.indexOf(u) + 1) + "|" + u.balance
                        + "|" + (u.vip ? 2 : 0) + "|" + u.freeUndos + "|" + u.movelist;
                break;
            case "newgame":
                u.opponent = -1;
                u.movelist = "";
                answer = "ok";
                break;
            case "retract":
                answer = u.freeUndos > 0 ? "0|" + --u.freeUndos : "nomoney";
                break;
            case "gameover":
                int result = Integer.parseInt(p.get("result"));
                if (Integer.parseInt(p.get("opponent")) == Math.min(u.netWins / 2, 23)) {
                    u.netWins = Math.max(0, Math.min(48, u.netWins + result));
                }
                u.rating += 16 * result;
                u.opponent = -1;
                u.movelist = "";
                answer = String.valueOf(u.netWins);
                break;
            case "suspend":
                u.opponent = Integer.parseInt(p.get("opponent"));
                u.movelist = p.getOrDefault("movelist", "");
                answer = "ok";
                break;
            default:
                return null;
        }
        reply.put("ARENA-RESULT", "ok");
        return answer.getBytes(UTF_8);
    }

    private byte[] upload(String contentType, byte[] body) {
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(data, delimiter, 0); at >= 0 && data[at + delimiter.length] != '-'; ) {
            int content = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), at) + 4;
            int next = indexOf(data, delimiter, content);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(new String(data, at, content - at, UTF_8));
            if (next < 0 || !name.find()) {
                break;
            }
            parts.put(name.group(1), Arrays.copyOfRange(data, content, next));
            at = next;
        }
        String token = new String(parts.getOrDefault("access_token", new byte[0]), UTF_8);
        if (!tokens.containsKey(token)) {
            return EXPIRED.getBytes(UTF_8);
        }
        String status = dec(new String(parts.getOrDefault("status", new byte[0]), UTF_8));
        posts.add(new String[]{token, status});
        // A request with no pic part is still stored as a post, with an empty image, whereas the
        // real Weibo statuses/upload call requires pic.
        images.add(parts.getOrDefault("pic", new byte[0]));
        // The real statuses/upload call answers with a full status object that includes
        // created_at, user and picture fields; this stub returns only text and an id that counts
        // posts from one.
        return ("{\"id\":" + posts.size() + ",\"text\":" + json(status) + "}").getBytes(UTF_8);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    // The digits drawn as seven-segment figures, dark on white.
    private static byte[] png(String code) throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 80, 30, 0xffffff);
        for (int i = 0; i < code.length(); i++) {
            for (int s = 0; s < 7; s++) {
                if ((DIGITS[code.charAt(i) - '0'] >> s & 1) != 0) {
                    int[] r = SEGMENTS[s];
                    fill(image, 8 + i * 18 + r[0], 4 + r[1], r[2], r[3], 0x203060);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                image.setRGB(i, j, rgb);
            }
        }
    }

    private User newUser(String name, String password) {
        User u = new User();
        u.name = name;
        u.password = password;
        u.cookie = hex();
        users.put(name, u);
        return u;
    }

    private String hex() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String dec(String s) {
        return s == null ? null : URLDecoder.decode(s, UTF_8);
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
