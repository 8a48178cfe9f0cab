// Part of the replacement for the app's own server (which cannot be had here): the HTTP side.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small in-process stand-in for the app's server, on 127.0.0.1 and a free port:
 * <ul>
 * <li>POST {@code /request/}: the app's actions (form field {@code request_action}); reply
 * {@code {resultCode, message, result, logs[, summit]}}, resultCode 1 on success, ≤ -1 on refusal (-1: a wrong login, whose message the app shows);</li>
 * <li>POST {@code /crashes/request/}: {@code app-crashes.add}, reply with {@code code};</li>
 * <li>GET {@code /tiles/{z}/{x}/{y}.png}: plain generated map tiles;</li>
 * <li>GET {@code /weather/64x64/{day|night}/{code}.png}: plain weather icons;</li>
 * <li>GET {@code /pictures/…}: uploaded pictures.</li>
 * </ul>
 * Start it (or take {@link #shared()}) and point the app at it: MainActivity.baseUrl =
 * {@link #baseUrl()}, ApiRequest.requestUrl = {@link #crashUrl()}, MapTiles.tileServer =
 * {@link #tileServer()}.
 */
public class ReplacementServer {

    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern ICON = Pattern.compile(".*/(day|night)/(\\d+)\\.png$");

    public final Store store;
    private final Map<String, Call.Handler> handlers = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public ReplacementServer() {
        this(new Store());
    }

    public ReplacementServer(Store store) {
        this.store = store;
        UserActions.register(handlers);
        MapActions.register(handlers);
        RecordActions.register(handlers);
        ManagerActions.register(handlers);
    }

    public ReplacementServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        context("/request/", ex -> respond(ex, "application/json", request(ex, false)));
        context("/crashes/request/", ex -> respond(ex, "application/json", request(ex, true)));
        context("/tiles/", ex -> {
            Matcher m = TILE.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) { respond(ex, 404, "text/plain", "Not found".getBytes()); return; }
            respond(ex, 200, "image/png", Images.tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        });
        context("/weather/", ex -> {
            Matcher m = ICON.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) { respond(ex, 404, "text/plain", "Not found".getBytes()); return; }
            respond(ex, 200, "image/png", Images.weatherIcon(Integer.parseInt(m.group(2)), m.group(1).equals("day")));
        });
        context("/pictures/", ex -> {
            byte[] picture;
            synchronized (store) {
                picture = store.pictures.get(ex.getRequestURI().getPath());
            }
            if (picture == null) respond(ex, 404, "text/plain", "Not found".getBytes());
            else respond(ex, 200, "image/jpeg", picture);
        });
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        return this;
    }

    /** A route whose unexpected failure still ends the exchange, with HTTP 500. */
    private void context(String path, HttpHandler handler) {
        http.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                respond(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    /** e.g. http://127.0.0.1:41234 — the app's MainActivity.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The crash endpoint (app/remote/ApiRequest). */
    public String crashUrl() {
        return baseUrl() + "/crashes/request/";
    }

    /** The tile server (session/MapTiles.tileServer): z/x/y.png follows it. */
    public String tileServer() {
        return baseUrl() + "/tiles/";
    }

    /** Runs the server alone: prints its address and serves until stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(new ReplacementServer().start().baseUrl());
    }

    private static ReplacementServer shared;

    /**
     * One server per class loader, started on first use: BaseRequest.REQUEST_URL is fixed when that
     * class loads, so every run in the same JVM (and Robolectric sandbox) must keep one address.
     */
    public static synchronized ReplacementServer shared() throws IOException {
        if (shared == null)
            shared = new ReplacementServer().start();
        return shared;
    }

    private String request(HttpExchange ex, boolean crashes) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod()))
            return reply(crashes, Call.MISSING_INPUT, "POST expected", null, null);
        Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String action = params.getOrDefault("request_action", "");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        synchronized (store) {
            Call call = new Call(action, params, store, base);
            try {
                Object result;
                if (crashes) result = crashes(call);
                else {
                    Call.Handler h = handlers.get(action);
                    if (h == null) throw new Call.Fail(Call.MISSING_INPUT, "Unknown action: " + action);
                    result = h.handle(call);
                }
                ManagerActions.log(call, "");
                return reply(crashes, 1, "OK", result, call.summit);
            } catch (Call.Fail f) {
                ManagerActions.log(call, f.getMessage());
                return reply(crashes, f.code, f.getMessage(), null, null);
            } catch (Exception e) {
                ManagerActions.log(call, String.valueOf(e));
                return reply(crashes, Call.INVALID, "Invalid request: " + e.getMessage(), null, null);
            }
        }
    }

    /** Stores the reported crashes; the result names each stored one as the app does (its log file name), else by its new id. */
    private static Object crashes(Call c) {
        if (!c.action.equals("app-crashes.add"))
            throw new Call.Fail(Call.MISSING_INPUT, "Unknown action: " + c.action);
        JSONArray list = c.arr("crashes");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            int id = Store.nextId(c.store.crashes);
            c.store.crashes.put(id, Store.obj("id", id, "crash", list.opt(i), "device_id", c.str("device_id", ""),
                    "app_package_name", c.str("app_package_name", ""), "app_version", c.str("app_version", ""), "date", Store.dateTime(new Date())));
            // The app names each crash by its log file and deletes the files whose names come back.
            ids.put(list.optJSONObject(i) != null && list.optJSONObject(i).has("file_name") ? list.optJSONObject(i).optString("file_name") : String.valueOf(id));
        }
        return ids;
    }

    private static String reply(boolean crashes, int code, String message, Object result, String summit) {
        JSONObject o = Store.obj(crashes ? "code" : "resultCode", code, "message", message,
                "result", result == null ? "" : result, "logs", new JSONArray());
        if (summit != null) Store.put(o, "summit", summit);
        return o.toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void respond(HttpExchange ex, String type, String body) throws IOException {
        respond(ex, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
