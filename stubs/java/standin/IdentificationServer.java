package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the identification server and the CDN, which can't be had here: one HTTP server on
 * this machine serving a folder.
 * - POST /v2/identify: finds the query's window of audio (Base64 PCM in its audio setting) in the
 *   folder's references and answers {"results": [...]} (possibly none); 400 for a body it can't read.
 *   references.json in the folder lists them: {"references": [{"file", "id", "metadata", "type":
 *   asset|live|backlog, "start": UTC time of a feed's first sample, "setting": audio setting, default
 *   E_AUDIO_44100HZ_MONO_16BIT}], "users": {name: password}}; with users, a request needs their Basic
 *   credentials and its tenant (t) to be that user, else 401.
 * - Any GET: the folder's file of that path (proxy-form requests by their path), 404 if missing.
 * Start: IdentificationServer PORT FOLDER.
 */
public final class IdentificationServer {

    private static final class Reference {
        final JSONObject entry;
        final String setting;
        final WindowMatcher matcher;
        final long durationMs;

        Reference(JSONObject entry, byte[] pcm) {
            this.entry = entry;
            this.setting = entry.optString("setting", "E_AUDIO_44100HZ_MONO_16BIT");
            this.matcher = new WindowMatcher(pcm, WindowMatcher.channels(setting));
            this.durationMs = WindowMatcher.samplesToMs(matcher.length(), setting);
        }
    }

    private final Path folder;
    private final HttpServer server;
    private final List<Reference> references = new ArrayList<>();
    private final JSONObject users;

    private IdentificationServer(int port, Path folder) throws IOException, JSONException {
        this.folder = folder.toAbsolutePath().normalize();
        Path index = this.folder.resolve("references.json");
        JSONObject config = new JSONObject(Files.exists(index) ? new String(Files.readAllBytes(index), StandardCharsets.UTF_8) : "{}");
        JSONArray entries = config.optJSONArray("references");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            references.add(new Reference(entry, Files.readAllBytes(this.folder.resolve(entry.getString("file")))));
        }
        users = config.optJSONObject("users");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the folder on the port (0: a free one). */
    public static IdentificationServer start(int port, Path folder) throws IOException, JSONException {
        return new IdentificationServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        IdentificationServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Identification server and CDN stand-in on http://localhost:" + server.port() + "/ serving " + server.folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/v2/identify")) {
                identify(exchange);
            } else if (exchange.getRequestMethod().equals("GET")) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, ("no file " + path).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                answer(exchange, 405, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void identify(HttpExchange exchange) throws IOException {
        if (users != null && !authorized(exchange)) {
            answer(exchange, 401, "unknown user or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject query;
        byte[] audio;
        try (java.io.InputStream body = exchange.getRequestBody()) {
            query = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            audio = Base64.getDecoder().decode(query.getString("audio"));
        } catch (JSONException | IllegalArgumentException e) {
            answer(exchange, 400, ("unreadable query: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String setting = query.optString("setting", "E_AUDIO_44100HZ_MONO_16BIT");
        short[] window = WindowMatcher.samples(audio);
        JSONArray results = new JSONArray();
        try {
            for (Reference reference : references) {
                double[] match = reference.setting.equals(setting) ? reference.matcher.find(window) : null;
                if (match == null) {
                    continue;
                }
                long endMs = WindowMatcher.samplesToMs((long) match[0] + window.length, setting);
                String type = reference.entry.optString("type", "asset");
                JSONObject result = new JSONObject()
                        .put("contentId", reference.entry.getString("id"))
                        .put("metadata", reference.entry.optString("metadata"))
                        .put("type", type)
                        .put("ber", match[1]);
                if (type.equals("asset")) {
                    result.put("timestamp", endMs).put("duration", reference.durationMs);
                } else {
                    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    result.put("utc", utc.format(utc.parse(reference.entry.getString("start")).getTime() + endMs));
                }
                results.put(result);
            }
            answer(exchange, 200, new JSONObject().put("results", results).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | java.text.ParseException e) {
            answer(exchange, 500, ("bad reference: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String query = exchange.getRequestURI().getRawQuery();
        try {
            String[] pair = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            String tenant = java.net.URLDecoder.decode(query.replaceAll("(^|.*&)t=([^&]*).*", "$2"), "UTF-8");
            return pair.length == 2 && pair[1].equals(users.optString(pair[0], null)) && pair[0].equals(tenant);
        } catch (RuntimeException | IOException e) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
