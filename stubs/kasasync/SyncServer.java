/*
 * Stand-in for the sync server's PHP API (api.php) that D54KasaBridge talks to:
 * login, content and settings on 127.0.0.1, with its state in memory.
 * Compiled with the tests; kasa.api.url points the bridge at it.
 */
package kasasync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST to action=login whose JSON username and password match the constructor's stores a random
 * session id and sets it as the KASASESSID cookie; every other request needs that cookie or gets
 * 401, after which a GET of content returns the held site_settings, a POST of settings replaces
 * them, malformed JSON gives 400 and anything else 404.
 */
public class SyncServer {

    private static final String COOKIE = "KASASESSID";

    private final HttpServer server;
    private final String username;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile JSONObject siteSettings = new JSONObject();

    public SyncServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.php", this::handle);
        server.start();
    }

    public JSONObject getSiteSettings() {
        return siteSettings;
    }

    public void setSiteSettings(JSONObject siteSettings) {
        this.siteSettings = siteSettings;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("action=")) action = pair.substring(7);
        }
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (post && "login".equals(action)) {
                boolean match = username.equals(body.optString("username")) && password.equals(body.optString("password"));
                if (match) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
                }
                answer.put("success", match);
            } else if (!hasSession(exchange)) {
                status = 401;
            } else if (!post && "content".equals(action)) {
                answer.put("site_settings", siteSettings);
            } else if (post && "settings".equals(action)) {
                siteSettings = body.getJSONObject("site_settings");
                answer.put("success", true);
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && COOKIE.equals(parts[0]) && sessions.contains(parts[1])) return true;
            }
        }
        return false;
    }
}
