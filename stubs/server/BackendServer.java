// Stand-in for the app's backend server, which can't be had here: see README. It serves the
// endpoints the app calls from its own data file, backend-data.json, computing every answer
// from the request: ships inside the asked area, text matched against names and ids, places by
// name, ids handed out in turn, tokens, alert ships and photo uploads stored and served back.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {
    private final HttpServer http;
    private final JsonArray ships;
    private final JsonArray places;
    private final long started = System.currentTimeMillis();
    /** Boat Watch ids handed out, by installation id. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> alertShips = new ConcurrentHashMap<>();
    /** Uploaded photos, by MMSI. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    public BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            ships = data.getAsJsonArray("ships");
            places = data.getAsJsonArray("places");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The scheme and host to put in the app's server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend serving on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/ais/ships.php": json(exchange, shipsInArea(query)); break;
                case "/ais/search.php": json(exchange, search(query)); break;
                case "/ais/register.php": json(exchange, register(query.get("user"))); break;
                case "/ais/token.php": tokens.put(query.get("user"), query.get("token")); json(exchange, ok()); break;
                case "/ais/alert.php": alertShips.put(query.get("user"), query.get("ship")); json(exchange, ok()); break;
                case "/ais/kml/gettracks.php": json(exchange, tracks(query.get("id"))); break;
                case "/ais/lastPortForShip.php": lastPort(exchange, query.get("target")); break;
                case "/ais/photoupload/uploadfromapp.php": upload(exchange); break;
                case "/ais/shipimagetrack.php": send(exchange, 200, "image/png", image(query.get("mmsi"))); break;
                case "/ais/shipheaderfetch.php": send(exchange, 200, "text/html", header(query.get("mmsi"))); break;
                case "/bwandroid.php": send(exchange, 200, "text/html", guide()); break;
                default: send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        return reply;
    }

    private static String keyOf(JsonObject ship) {
        String mmsi = ship.get("mmsi").getAsString();
        return mmsi.isEmpty() ? "BB" + ship.get("bbsi").getAsString() : mmsi;
    }

    private long fixTime(JsonObject fix) {
        return started - fix.get("ago").getAsLong() * 60000L;
    }

    private static JsonObject latestFix(JsonObject ship) {
        return ship.getAsJsonArray("fixes").get(0).getAsJsonObject();
    }

    /** A ship as the app reads it: its fields with its latest fix as position and time. */
    private JsonObject shipReply(JsonObject ship) {
        JsonObject reply = new JsonObject();
        for (String field : new String[]{"name", "mmsi", "bbsi", "type", "status", "destination", "callsign", "imo", "length",
                "width", "bow", "aft", "port", "starboard", "draught", "sog", "cog", "heading", "pob", "region", "group", "historic"}) {
            if (ship.has(field)) {
                reply.add(field, ship.get(field));
            }
        }
        if (ship.has("eta")) {
            reply.addProperty("eta", started + ship.get("eta").getAsLong() * 60000L);
        }
        reply.addProperty("key", keyOf(ship));
        JsonObject fix = latestFix(ship);
        reply.addProperty("lat", fix.get("lat").getAsDouble());
        reply.addProperty("lon", fix.get("lon").getAsDouble());
        reply.addProperty("time", fixTime(fix));
        reply.addProperty("accuracy", 10);
        return reply;
    }

    private static JsonObject reply(JsonArray found) {
        JsonObject reply = new JsonObject();
        reply.addProperty("time", System.currentTimeMillis() / 1000);
        reply.add("ships", found);
        return reply;
    }

    private JsonObject shipsInArea(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        double halfLat = Double.parseDouble(query.get("latspan")) / 2;
        double halfLon = Double.parseDouble(query.get("lonspan")) / 2;
        JsonArray found = new JsonArray();
        for (JsonElement element : ships) {
            JsonObject ship = element.getAsJsonObject();
            JsonObject fix = latestFix(ship);
            double dLon = Math.abs(fix.get("lon").getAsDouble() - lon) % 360;
            if (Math.abs(fix.get("lat").getAsDouble() - lat) <= halfLat && Math.min(dLon, 360 - dLon) <= halfLon
                    && !(ship.has("historic") && ship.get("historic").getAsBoolean())) {
                found.add(shipReply(ship));
            }
        }
        return reply(found);
    }

    private JsonObject search(Map<String, String> query) {
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        JsonArray found = new JsonArray();
        if ("1".equals(query.get("place"))) {
            for (JsonElement element : places) {
                JsonObject place = element.getAsJsonObject();
                if (!text.isEmpty() && place.get("name").getAsString().toLowerCase(Locale.US).contains(text)) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("key", "P" + place.get("code").getAsString() + place.get("name").getAsString());
                    reply.add("name", place.get("name"));
                    reply.add("mmsi", place.get("code"));
                    reply.add("lat", place.get("lat"));
                    reply.add("lon", place.get("lon"));
                    reply.addProperty("time", System.currentTimeMillis());
                    found.add(reply);
                }
            }
            return reply(found);
        }
        for (JsonElement element : ships) {
            JsonObject ship = element.getAsJsonObject();
            String mmsi = ship.get("mmsi").getAsString();
            boolean match = !text.isEmpty() && (ship.get("name").getAsString().toLowerCase(Locale.US).contains(text)
                    || (!mmsi.isEmpty() && mmsi.startsWith(text)) || keyOf(ship).equalsIgnoreCase(text));
            if (match) {
                found.add(shipReply(ship));
            }
        }
        return reply(found);
    }

    private synchronized JsonObject register(String user) {
        String id = registrations.computeIfAbsent(user, u -> String.valueOf(5001 + registrations.size()));
        JsonObject reply = new JsonObject();
        reply.addProperty("bbsi", id);
        return reply;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The stored fixes of the ship, oldest first, as "lat,lon,speed,time" in the track format. */
    private JsonArray tracks(String id) {
        JsonArray reply = new JsonArray();
        for (JsonElement element : ships) {
            JsonObject ship = element.getAsJsonObject();
            if (!keyOf(ship).equalsIgnoreCase(id)) {
                continue;
            }
            JsonArray fixes = ship.getAsJsonArray("fixes");
            JsonArray points = new JsonArray();
            for (int i = fixes.size() - 1; i >= 0; i--) {
                JsonObject fix = fixes.get(i).getAsJsonObject();
                points.add(fix.get("lat").getAsDouble() + "," + fix.get("lon").getAsDouble() + ","
                        + ship.get("sog").getAsDouble() + "," + utc(fixTime(fix)));
            }
            JsonObject track = new JsonObject();
            track.addProperty("mmsi", ship.get("mmsi").getAsString());
            track.addProperty("shipname", ship.get("name").getAsString());
            track.add("fixes", points);
            track.addProperty("lasttime", utc(fixTime(fixes.get(fixes.size() - 1).getAsJsonObject())));
            reply.add(track);
        }
        return reply;
    }

    private void lastPort(HttpExchange exchange, String mmsi) throws IOException {
        for (JsonElement element : ships) {
            JsonObject ship = element.getAsJsonObject();
            if (ship.get("mmsi").getAsString().equals(mmsi) && ship.has("lastport")) {
                JsonObject port = ship.getAsJsonObject("lastport");
                JsonObject reply = new JsonObject();
                reply.add("latitude", port.get("lat"));
                reply.add("longitude", port.get("lon"));
                reply.addProperty("updated", utc(fixTime(port)));
                json(exchange, reply);
                return;
            }
        }
        send(exchange, 404, "text/plain", "No last port".getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the multipart form: the "mmsi" field names the ship, the "file" part is the photo. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String mmsi = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            if (headers.contains("name=\"mmsi\"")) {
                mmsi = content.trim();
            } else if (headers.contains("name=\"file\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (mmsi == null || file == null) {
            send(exchange, 400, "text/plain", "mmsi and file are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        photos.put(mmsi, file);
        send(exchange, 200, "text/plain", ("Stored " + file.length + " bytes for " + mmsi).getBytes(StandardCharsets.UTF_8));
    }

    /** The uploaded photo of the ship, or a grey placeholder with no photo yet. */
    private byte[] image(String mmsi) throws IOException {
        byte[] photo = mmsi == null ? null : photos.get(mmsi);
        if (photo != null) {
            return photo;
        }
        BufferedImage placeholder = new BufferedImage(210, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = placeholder.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 210, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(placeholder, "png", out);
        return out.toByteArray();
    }

    private byte[] header(String mmsi) {
        String name = "Unknown ship";
        for (JsonElement element : ships) {
            JsonObject ship = element.getAsJsonObject();
            if (ship.get("mmsi").getAsString().equals(mmsi)) {
                name = ship.get("name").getAsString();
            }
        }
        String html = "<div><b>" + name + "</b><br/><img src='shipimagetrack.php?width=210&height=150&mmsi=" + mmsi
                + "'/><br/><a href='uploadphoto://" + mmsi + "'>Upload a photo of this ship</a></div>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] guide() {
        String html = "<html><body><h1>Boat Watch guide</h1><p>Tap a ship to see its name, its track and its details."
                + " Use the star to keep it as a favourite, the magnifier to search, the ruler to measure.</p>"
                + "<p>Questions: <a href='mailto:support@boatwatch.example'>mail support</a></p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, JsonElement reply) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
