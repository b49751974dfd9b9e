// Stand-in for the player platform's HTTP service, which can't be had here. A small working server
// for what ConfigService calls: player config built from a media catalogue file, access token
// validation (which always refuses: it stands in for a licence server), the server's clock, and
// the analytics and legacy analytics intake (a legacy event's name is the last path segment), kept in
// memory and listed back on GET.
//
//   java -cp <test class path> platform.PlatformServer <port> <catalogue.json>
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlatformServer implements AutoCloseable {
    private final HttpServer server;
    private final JsonObject catalogue;
    private final List<JsonElement> analyticsEvents = new ArrayList<>();
    private final List<JsonElement> legacyEvents = new ArrayList<>();
    private final List<String> configRequests = new ArrayList<>();

    /** Serves the catalogue on the loopback address; port 0 takes a free port. */
    public PlatformServer(int port, Path cataloguePath) throws IOException {
        catalogue = JsonParser.parseString(Files.readString(cataloguePath)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config", this::config);
        server.createContext("/token/validate", exchange -> respond(exchange, 403, "{\"valid\":false}"));
        server.createContext("/time", exchange ->
                respond(exchange, 200, "{\"millisUtc\":" + System.currentTimeMillis() + "}"));
        server.createContext("/analytics/events", exchange -> intake(exchange, analyticsEvents, "events"));
        server.createContext("/analytics/legacy", exchange -> intake(exchange, legacyEvents, "event"));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The "media_id/player_id" of every config request, in order. */
    public synchronized List<String> configRequests() {
        return new ArrayList<>(configRequests);
    }

    public synchronized List<JsonElement> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    public synchronized List<JsonElement> legacyEvents() {
        return new ArrayList<>(legacyEvents);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String mediaId = query.getOrDefault("media_id", "");
        String playerId = query.getOrDefault("player_id", "");
        synchronized (this) {
            configRequests.add(mediaId + "/" + playerId);
        }
        JsonElement media = catalogue.get(mediaId);
        if (media == null) {
            respond(exchange, 404, "{\"error\":\"media not found\"}");
            return;
        }
        JsonObject config = media.getAsJsonObject().deepCopy();
        JsonObject metadata = config.has("metadata") ? config.getAsJsonObject("metadata") : new JsonObject();
        metadata.addProperty("media_id", mediaId);
        metadata.addProperty("player_id", playerId);
        config.add("metadata", metadata);
        respond(exchange, 200, config.toString());
    }

    private void intake(HttpExchange exchange, List<JsonElement> kept, String field) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonArray list = new JsonArray();
            synchronized (this) {
                kept.forEach(list::add);
            }
            respond(exchange, 200, list.toString());
            return;
        }
        JsonObject body = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement received = body.get(field);
        String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        if (name.startsWith("/") && received != null && received.isJsonObject()) {
            received.getAsJsonObject().addProperty("name", name.substring(1));
        }
        synchronized (this) {
            if (received != null && received.isJsonArray()) {
                received.getAsJsonArray().forEach(kept::add);
            } else if (received != null) {
                kept.add(received);
            }
        }
        respond(exchange, 204, null);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PlatformServer <port> <catalogue.json>");
            System.exit(2);
        }
        PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Platform stand-in serving " + args[1] + " at " + server.baseUrl());
    }
}
