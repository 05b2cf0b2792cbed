/*
 * Backend replacement, HTTP side: a com.sun.net.httpserver server standing in for the app's
 * backend. Runs and tests reach it through the JVM proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=port()), so it answers every host and routes on the path and `m` only:
 * /yms/<module>api.i (API methods, GET or POST), /api/user.do and /TotalWifi/api/user.do (WiFi portal),
 * and file GETs under /yms/, /yiqiyou/, /covers/, /files/ from one store. Query, urlencoded and
 * multipart fields are merged (body wins) and decoded as formDecode says. Answers are always HTTP 200
 * JSON envelopes {"MsgCode","MsgText","MsgData"}; signatures are not checked.
 *
 * Hooks: start(port) (0 = a free loopback port), port(), stop(), reset() (state back to the seed),
 * putFile(path, bytes), setLatestVersion(appVer, appPath), latestResetCode(account).
 * By hand: java -cp <compile class path> backend.BackendServer [port] (from the project directory,
 * or with -Dbackend.dir=<path to stubs/backend>).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Pattern API_PATH = Pattern.compile("/yms/([A-Za-z]+)api\\.i");
    private static final Pattern PORTAL_PATH = Pattern.compile("(/TotalWifi)?/api/user\\.do");
    private static final Pattern FILE_PATH = Pattern.compile("/(yms|yiqiyou|covers|files)/(.+)");
    private static final Pattern ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");
    private static final Pattern BAD_ESCAPE = Pattern.compile("%(?![0-9A-Fa-f]{2})");

    private static final Map<String, String> RESET_CODES = new ConcurrentHashMap<>();
    private static volatile String[] latestVersion;

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendState state;

    private BackendServer(InetSocketAddress address) throws IOException {
        state = new BackendState(new File(System.getProperty("backend.dir", "stubs/backend")));
        server = HttpServer.create(address, 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Puts the state back to the seed (seed.json and the seed files). */
    public void reset() throws IOException {
        state.reset();
    }

    /** Adds a file to the store (e.g. the update package named by setLatestVersion). */
    public void putFile(String path, byte[] data) {
        state.putFile(path, data);
    }

    /**
     * Makes checkVersion announce appVer with the package at http://…/yms/&lt;appPath&gt;; null clears it
     * (the default: checkVersion answers MsgData null). Also read at class load from the system
     * properties backend.appVer and backend.appPath.
     */
    public static void setLatestVersion(String appVer, String appPath) {
        latestVersion = appVer == null ? null : new String[] {appVer, appPath == null ? "" : appPath};
    }

    static {
        setLatestVersion(System.getProperty("backend.appVer"), System.getProperty("backend.appPath"));
    }

    static String[] latestVersion() {
        return latestVersion;
    }

    /** The last password-reset code forgotPWD issued for the account, or null. */
    public static String latestResetCode(String account) {
        return RESET_CODES.get(account);
    }

    static void resetCodeIssued(String account, String code) {
        RESET_CODES.put(account, code);
        System.out.println("RESET-CODE account=" + account + " code=" + code);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement listening on 127.0.0.1:" + s.port()
                + " (use it as the HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + ")");
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = percentDecode(ex.getRequestURI().getRawPath()).replaceAll("/{2,}", "/");
            Matcher file = FILE_PATH.matcher(path);
            Matcher api = API_PATH.matcher(path);
            Matcher portal = PORTAL_PATH.matcher(path);
            if (api.matches() || portal.matches()) {
                BackendState.Params p = params(ex);
                String m = p.get("m");
                BackendState.Reply r = api.matches() ? state.call(api.group(1), m, p) : state.portal(m, p);
                send(ex, r);
            } else if (file.matches() && state.file(file.group(2)) != null) {
                byte[] data = state.file(file.group(2));
                ex.getResponseHeaders().set("Content-Type", contentType(file.group(2)));
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            } else if (file.matches()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                send(ex, new BackendState.Reply("999999", "未知接口：" + path, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new BackendState.Reply("999998", "服务器内部错误", null));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, BackendState.Reply r) throws IOException {
        JsonObject env = new JsonObject();
        env.addProperty("MsgCode", r.code);
        env.addProperty("MsgText", r.text);
        env.add("MsgData", r.data);
        byte[] body = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html;charset=UTF-8";
        return "application/octet-stream";
    }

    /** Query fields, then body fields (urlencoded or multipart) over them. */
    private static BackendState.Params params(HttpExchange ex) throws IOException {
        BackendState.Params p = new BackendState.Params();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, p);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
            if (b.find()) {
                parseMultipart(body, b.group(1), p);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
        }
        return p;
    }

    private static void parseForm(String raw, BackendState.Params p) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = formDecode(eq < 0 ? pair : pair.substring(0, eq));
            p.text.put(key, utf8Rule(formDecode(eq < 0 ? "" : pair.substring(eq + 1))));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, BackendState.Params p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
                start++;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end--;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                String headers = text(Arrays.copyOfRange(body, start, headerEnd));
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (name != null) {
                    if (filename != null) {
                        p.files.add(new BackendState.Part(name, filename, content));
                    } else {
                        p.text.put(name, utf8Rule(text(content)));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(headers);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ text decoding

    /** '+' and %XX as in forms; other chars up to U+00FF stand for their byte (raw request bytes). */
    private static String formDecode(String s) {
        return decodeBytes(s, true);
    }

    private static String percentDecode(String s) {
        return decodeBytes(s, false);
    }

    private static String decodeBytes(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c <= 0xFF) {
                out.write(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                out.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end - 1;
            }
        }
        return text(out.toByteArray());
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
    private static String text(byte[] bytes) {
        String s = strictUtf8(bytes);
        return s != null ? s : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String strictUtf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * Undoes the app's Methodstatic.utf8 pre-encoding: %XX escapes are URL-decoded as UTF-8; text whose
     * chars are all up to U+00FF and whose ISO-8859-1 bytes are UTF-8 with a multi-byte sequence is
     * read as that UTF-8. ASCII passes unchanged.
     */
    static String utf8Rule(String v) {
        if (ESCAPE.matcher(v).find() && !BAD_ESCAPE.matcher(v).find()) {
            return decodeBytes(v, true);
        }
        boolean high = false;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c > 0xFF) {
                return v;
            }
            high |= c >= 0x80;
        }
        if (!high) {
            return v;
        }
        String s = strictUtf8(v.getBytes(StandardCharsets.ISO_8859_1));
        return s != null ? s : v;
    }
}
