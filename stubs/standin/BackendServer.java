/*
 * Stand-in for the app's own backend: one JDK HTTP server on a loopback port
 * with an in-memory store, seeded from the catalogue fixture stubs/standin/fixture.json (system
 * property "standin.fixture" names another file). It answers
 *   POST /ibsApp/ibs/<method>       main API, {"code","data":[],"previousCursor","nextCursor","error"}
 *                                   (or {"o":…} for the old methods); "//" in the path counts as "/"
 *   /album/… /xgj/… /user/… …       legacy "social" API, a flat object with errCode on errors
 *   GET /ibsApp/page/….html         a small HTML page naming the page
 *   PUT /oss/<key>                  an upload (the OSS stand-in), served back by GET /<key> or
 *                                   /oss/<key>; an "@…" image-processing suffix is ignored
 * Each area adds its endpoints with ibs(...) / social(...) from its own class, created in the
 * constructor below.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    /** One endpoint: the value it returns is sent as JSON (a String is sent as an HTML page). */
    public interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    public static final int PAGE_SIZE = 20;

    private final HttpServer http;
    private final Map<String, Endpoint> ibs = new HashMap<>();
    private final Map<String, Endpoint> social = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    public final Accounts accounts;
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        String fixture = System.getProperty("standin.fixture", "stubs/standin/fixture.json");
        Map<String, Object> seed = gson.fromJson(
                new String(Files.readAllBytes(Paths.get(fixture)), StandardCharsets.UTF_8), Map.class);
        for (Map.Entry<String, Object> table : seed.entrySet()) {
            tables.put(table.getKey(), (List<Map<String, Object>>) table.getValue());
        }
        accounts = new Accounts(this);
        new Feeds(this).family = userId -> Family.friendIds(this, userId);
        Tribes tribes = new Tribes(this);
        new Shops(this, tribes);
        new AlbumsAndBills(this);
        new Family(this);
        new Home(this, tribes);
        new Chat(this);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to the phone, null if none. */
    public synchronized String lastCode(String phone) {
        return accounts.codes.get(phone);
    }

    /** Adds a main-API method, e.g. "doLogin" or "user/findpass". */
    public void ibs(String method, Endpoint endpoint) {
        ibs.put(method, endpoint);
    }

    /** Adds a legacy-API path, e.g. "album/albumlist". */
    public void social(String path, Endpoint endpoint) {
        social.put(path, endpoint);
    }

    /** A fixture table (rows of field → value), empty when the fixture has none; rows may be added. */
    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    /** The keys of the stored files, e.g. to see that an upload has arrived. */
    public synchronized List<String> fileKeys() {
        return new ArrayList<>(files.keySet());
    }

    /** Stores a file; GET /<key> serves it. */
    public synchronized void putFile(String key, byte[] bytes) {
        files.put(key, bytes);
    }

    // ---- replies ----

    /** A JSON object from name, value, name, value… */
    public static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    /** The main-API envelope. */
    public static Map<String, Object> envelope(int code, List<?> data, int previousCursor, int nextCursor, String error) {
        return obj("code", code, "data", data, "previousCursor", previousCursor, "nextCursor", nextCursor, "error", error);
    }

    /** 200 with all the rows (a one-row list for single-object replies). */
    public static Map<String, Object> ok(List<?> rows) {
        return envelope(200, rows, 0, rows.size(), "");
    }

    /** 200 with the PAGE_SIZE rows after cursor (the client's nextCursor/mid, "" = 0). */
    public static Map<String, Object> page(List<?> rows, String cursor) {
        int from = Math.min(cursor.isEmpty() ? 0 : Integer.parseInt(cursor), rows.size());
        List<?> page = rows.subList(from, Math.min(from + PAGE_SIZE, rows.size()));
        return envelope(200, new ArrayList<>(page), from, from + page.size(), "");
    }

    /** Any other code (201 updated, 202 added, 203 removed, 20000… refusals) with its message. */
    public static Map<String, Object> code(int code, String error) {
        return envelope(code, Collections.emptyList(), 0, 0, error);
    }

    /** The old IBS reply {"o": result}. */
    public static Map<String, Object> o(Object result) {
        return obj("o", result);
    }

    /** A legacy-API error; "000001" makes the client log out. */
    public static Map<String, Object> errCode(String errCode, String errMsg) {
        return obj("errCode", errCode, "errMsg", errMsg);
    }

    // ---- transport ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring(1);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply;
        try {
            Request request = new Request(exchange, path);
            Endpoint endpoint = path.startsWith("ibsApp/ibs/") ? ibs.get(path.substring(11)) : social.get(path);
            if (endpoint != null) {
                Object answer = endpoint.answer(request);
                if (answer instanceof String) {
                    type = "text/html; charset=utf-8";
                    reply = ((String) answer).getBytes(StandardCharsets.UTF_8);
                } else {
                    reply = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("ibsApp/page/")) {
                type = "text/html; charset=utf-8";
                reply = ("<html><head><meta charset=\"utf-8\"><title>" + path.substring(7) + "</title></head><body><h1>"
                        + path.substring(7) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("PUT") && path.startsWith("oss/")) {
                files.put(path.substring(4), request.body);
                reply = new byte[0];
            } else {
                String key = path.startsWith("oss/") ? path.substring(4) : path;
                key = key.contains("@") ? key.substring(0, key.indexOf('@')) : key;
                reply = files.get(key);
                type = URLConnection.guessContentTypeFromName(key);
                if (reply == null) {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    reply = ("no such method or file: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " /" + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url());
    }
}
