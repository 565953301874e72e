/*
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server (JDK only) on
 * localhost:8080 that keeps what it is sent in memory and computes every reply from it.
 * Start it alone with: java stubs/server/Backend.java [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    public static final int PORT = 8080;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Backend stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT));
    }

    /** Starts the stand-in on the port, with all its endpoints. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        pushData(server);
        images(server);
        checkout(server);
        server.start();
        return server;
    }

    /** Push data by message id: POST /pushdata/{messageId}?appId=A stores the body (pushData {initial, inApp}); GET reads it. */
    static void pushData(HttpServer server) {
        Map<String, String> stored = new ConcurrentHashMap<>();
        server.createContext("/pushdata/", exchange -> {
            String key = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                stored.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            String data = stored.get(key);
            replyJson(exchange, data == null ? "{\"success\":false}" : "{\"success\":true,\"result\":{\"pushData\":" + data + "}}");
        });
    }

    /** Images: POST /images/{name} stores the body and answers {"url":...}; GET /images/{name} serves it (404 when unknown). */
    static void images(HttpServer server) {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        server.createContext("/images/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                stored.put(path, exchange.getRequestBody().readAllBytes());
                replyJson(exchange, "{\"url\":\"http://localhost:" + server.getAddress().getPort() + path + "\"}");
            } else if (stored.containsKey(path)) {
                reply(exchange, 200, "image/png", stored.get(path));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    /**
     * Checkout pages, the billing stand-in: GET /store/checkout/{productId}?purchaseParams={..successUrl, failureUrl}
     * sends the browser to the failure URL (unpaid), or to the success URL once POST /store/checkout/{productId} set it paid.
     */
    static void checkout(HttpServer server) {
        Set<String> paid = ConcurrentHashMap.newKeySet();
        server.createContext("/store/checkout/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                paid.add(path);
                replyJson(exchange, "{\"paid\":\"" + path + "\"}");
                return;
            }
            String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
            Matcher url = Pattern.compile("\"" + (paid.contains(path) ? "successUrl" : "failureUrl") + "\":\"([^\"]*)\"").matcher(query);
            exchange.getResponseHeaders().set("Location", url.find() ? url.group(1).replace("\\/", "/") : "");
            reply(exchange, 302, "text/plain", new byte[0]);
        });
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
