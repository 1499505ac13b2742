/*
 * Stand-in for the app's music API (Actions.API_ENDPOINT), which can't be reached. It serves a
 * folder of .mp3 files on the port it is given, and answers only from that folder:
 *   search/?d=short|medium&q=words  the tracks whose "artist - title" (ID3 tags, else the file
 *                                   name) holds every word and whose length fits d
 *   v/ID                            ID.mp3's bytes; 204 while ID.part stands beside it; else 404
 *   l/?a=ARTIST&s=TITLE             "ARTIST - TITLE.txt" as artist, title and lyrics; else 404
 *   app/                            share.txt, the text the app shares; else 404
 * Start it with: java -cp CLASSPATH api.MusicApiServer PORT FOLDER (see the README).
 */
package api;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MusicApiServer implements HttpHandler {

    private static final long SHORT_LIMIT = 4 * 60 * 1000;
    private static final long MEDIUM_LIMIT = 20 * 60 * 1000;

    private final File folder;
    private HttpServer server;

    public MusicApiServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        new MusicApiServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + " on port " + args[0]);
    }

    /** Listens on loopback; port 0 takes a free one. Returns the base address, ending in '/'. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/search")) {
                send(exchange, 200, "application/json", search(query.get("q"), query.get("d"), exchange));
            } else if (path.startsWith("/v/")) {
                track(exchange, path.substring(3));
            } else if (path.startsWith("/l")) {
                lyrics(exchange, query.get("a"), query.get("s"));
            } else if (path.startsWith("/app")) {
                file(exchange, new File(folder, "share.txt"), "text/plain; charset=utf-8");
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private byte[] search(String words, String duration, HttpExchange exchange) {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        StringBuilder json = new StringBuilder("{\"items\":[");
        File[] files = folder.listFiles();
        boolean first = true;
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith(".mp3")) continue;
            String id = file.getName().substring(0, file.getName().length() - 4);
            Mp3File mp3;
            try {
                mp3 = new Mp3File(file);
            } catch (Exception e) {
                continue;
            }
            String name = displayName(mp3, id);
            if (!matches(name, words) || !fits(mp3.getLengthInMilliseconds(), duration)) continue;
            if (!first) json.append(',');
            first = false;
            json.append("{\"id\":{\"videoId\":").append(quote(id))
                    .append("},\"snippet\":{\"title\":").append(quote(name))
                    .append(",\"thumbnails\":{\"high\":{\"url\":").append(quote(host + "img/" + id))
                    .append("}}}}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String displayName(Mp3File mp3, String id) {
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        if (tag == null || tag.getTitle() == null || tag.getArtist() == null) return id;
        return tag.getArtist() + " - " + tag.getTitle();
    }

    private static boolean matches(String name, String words) {
        if (words == null || words.trim().isEmpty()) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : words.trim().split("\\s+")) {
            if (!lower.contains(word.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private static boolean fits(long millis, String duration) {
        if ("short".equals(duration)) return millis < SHORT_LIMIT;
        if ("medium".equals(duration)) return millis >= SHORT_LIMIT && millis <= MEDIUM_LIMIT;
        return true;
    }

    private void track(HttpExchange exchange, String id) throws IOException {
        if (new File(folder, id + ".part").exists()) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            file(exchange, new File(folder, id + ".mp3"), "audio/mpeg");
        }
    }

    /**
     * The app reads each character of these strings as one byte of UTF-8, so the text goes out as
     * its UTF-8 bytes, one escaped character each.
     */
    private void lyrics(HttpExchange exchange, String artist, String title) throws IOException {
        String wanted = (artist == null ? "" : artist.trim()) + " - " + (title == null ? "" : title.trim()) + ".txt";
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().equalsIgnoreCase(wanted)) continue;
            String name = file.getName().substring(0, file.getName().length() - 4);
            int dash = name.indexOf(" - ");
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String json = "{\"artist\":" + quote(asBytes(name.substring(0, dash)))
                    + ",\"title\":" + quote(asBytes(name.substring(dash + 3)))
                    + ",\"lyrics\":" + quote(asBytes(text)) + "}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static String asBytes(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private void file(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
