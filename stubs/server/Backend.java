/*
 * Stand-in for the app's backend server, which cannot be had here: a small HTTP server (JDK only) on
 * localhost:8080 that keeps what it is sent in memory and computes every reply from it.
 * Start it alone with: java stubs/server/Backend.java [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
        server.createContext("/loyalty/receipts", Backend::loyaltyReceipts);
        server.createContext("/loyalty/credits", Backend::loyaltyCredits);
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

    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    /**
     * Images: POST /images/{name} stores the body and answers {"url":...}; GET /images/{name} serves it (404 when
     * unknown); POST /images multipart (parts source, source1, ...) stores the parts drawn one under the other as one
     * image -> {"result":[{"imageUrl":...}]} (400 when a part is not an image).
     */
    static void images(HttpServer server) {
        server.createContext("/images", Backend::uploadImages);
        server.createContext("/images/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                IMAGES.put(path, exchange.getRequestBody().readAllBytes());
                replyJson(exchange, "{\"url\":\"http://localhost:" + server.getAddress().getPort() + path + "\"}");
            } else if (IMAGES.containsKey(path)) {
                reply(exchange, 200, "image/png", IMAGES.get(path));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    /** A test's own call: the checkout page at this path (/store/checkout/{id}) answers paid from now on. */
    public static void setPaid(String path) {
        PAID.add(path);
    }

    /**
     * Checkout pages, the billing stand-in: GET /store/checkout/{id}?purchaseParams={..successUrl, failureUrl}
     * sends the browser to the failure URL (unpaid), or to the success URL once a test's setPaid set it paid.
     */
    static void checkout(HttpServer server) {
        server.createContext("/store/checkout/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
            Matcher url = Pattern.compile("\"" + (PAID.contains(path) ? "successUrl" : "failureUrl") + "\":\"([^\"]*)\"").matcher(query);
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

    static void uploadImages(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<Integer, BufferedImage> parts = new TreeMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"source(\\d*)\"").matcher(part);
            if (start < 0 || !name.find()) {
                continue;
            }
            byte[] bytes = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1).isEmpty() ? 0 : Integer.parseInt(name.group(1)), ImageIO.read(new ByteArrayInputStream(bytes)));
        }
        if (parts.isEmpty() || parts.containsValue(null)) {
            reply(exchange, 400, "application/json", new byte[0]);
            return;
        }
        BufferedImage joined = new BufferedImage(parts.values().stream().mapToInt(BufferedImage::getWidth).max().getAsInt(),
                parts.values().stream().mapToInt(BufferedImage::getHeight).sum(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = joined.createGraphics();
        int y = 0;
        for (BufferedImage part : parts.values()) {
            graphics.drawImage(part, 0, y, null);
            y += part.getHeight();
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(joined, "png", png);
        String path;
        synchronized (IMAGES) {
            path = "/images/" + IMAGES.size();
            IMAGES.put(path, png.toByteArray());
        }
        replyJson(exchange, "{\"result\":[{\"imageUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + path + "\"}]}");
    }

    // Loyalty credits by member access token: POST {imageUrl, amount} makes a pending receipt credit (a point a
    // whole unit of the amount; no amount above 0, no credit: 400); GET /loyalty/receipts/<id> is that credit.

    private static final Map<String, List<String>> CREDITS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> RECEIPTS = new ConcurrentHashMap<>();

    static void loyaltyReceipts(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            String credit = RECEIPTS.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            if (credit == null) {
                reply(exchange, 404, "application/json", new byte[0]);
            } else {
                replyJson(exchange, "{\"data\":" + credit + "}");
            }
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher imageUrl = Pattern.compile("\"imageUrl\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher amount = Pattern.compile("\"amount\"\\s*:\\s*([-0-9.eE]+)").matcher(body);
        double total = amount.find() ? Double.parseDouble(amount.group(1)) : 0;
        if (!imageUrl.find() || total <= 0) {
            reply(exchange, 400, "application/json", new byte[0]);
            return;
        }
        int id = RECEIPTS.size() + 1;
        String credit = "{\"id\":" + id + ",\"receipt\":true,\"activityName\":\"Receipt\",\"status\":\"PENDING\",\"amount\":" + total
                + ",\"points\":" + (int) total + ",\"timeInUTCSeconds\":" + System.currentTimeMillis() / 1000
                + ",\"imageUrl\":\"" + imageUrl.group(1).replace("\\/", "/") + "\"}";
        RECEIPTS.put(id, credit);
        CREDITS.computeIfAbsent(accessToken(exchange), token -> new ArrayList<>()).add(0, credit);
        replyJson(exchange, "{\"data\":" + credit + "}");
    }

    static void loyaltyCredits(HttpExchange exchange) throws IOException {
        replyJson(exchange, "{\"data\":[" + String.join(",", CREDITS.getOrDefault(accessToken(exchange), List.of())) + "]}");
    }

    static String accessToken(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        Matcher token = Pattern.compile("(?:^|&)accessToken=([^&]*)").matcher(query == null ? "" : query);
        return token.find() ? token.group(1) : "";
    }
}
