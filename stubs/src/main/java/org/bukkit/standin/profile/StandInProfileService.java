// Stand-in for the public Minecraft profile service (name -> id and id -> textures look-ups), for
// runs and tests on this machine; not the real service. It answers only from its data file.
package org.bukkit.standin.profile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Serves the two look-ups the plug-in's skin-by-nick uses, in the public service's JSON shapes:
 * <ul>
 *   <li>{@code GET /users/profiles/minecraft/<name>}: {@code {"id":"<32 hex>","name":"<name>"}}, or 404
 *       with an {@code errorMessage} for an unknown name (case-insensitive match);</li>
 *   <li>{@code GET /session/minecraft/profile/<id>[?unsigned=false]}: {@code {"id","name","properties":
 *       [{"name":"textures","value":...,"signature":...}]}} (the signature only with unsigned=false),
 *       or 204 with no body for an unknown id (dashes in the id are ignored).</li>
 * </ul>
 * Both paths are served on one port, so the plug-in's two base addresses point at the same place.
 * <p>
 * Data file (YAML):
 * <pre>
 * profiles:
 *   Notch:
 *     id: 069a79f444e94726a5befca90e38aaf5
 *     value: "base64 textures"
 *     signature: "base64 signature"
 * </pre>
 * Run: {@code java -cp bukkit-standin-1.8.8-server.jar org.bukkit.standin.profile.StandInProfileService <data.yml> [port]}
 * (port 0 or missing = 8089). From a test: {@code new StandInProfileService(file).start(0)} returns the bound port;
 * {@code stop()} ends it.
 */
public class StandInProfileService {

    public static final int DEFAULT_PORT = 8089;

    // Lower-cased name -> profile.
    private final Map<String, Profile> byName = new LinkedHashMap<String, Profile>();
    // Id without dashes, lower-cased -> profile.
    private final Map<String, Profile> byId = new LinkedHashMap<String, Profile>();
    private HttpServer server;

    public StandInProfileService(File dataFile) throws IOException {
        InputStream in = new FileInputStream(dataFile);
        try {
            load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    public StandInProfileService(Reader data) {
        load(data);
    }

    @SuppressWarnings("unchecked")
    private void load(Reader data) {
        Object root = new Yaml().load(data);
        if (!(root instanceof Map)) {
            return;
        }
        Object profiles = ((Map<String, Object>) root).get("profiles");
        if (!(profiles instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) profiles).entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> values = (Map<String, Object>) entry.getValue();
            Object id = values.get("id");
            if (id == null) {
                continue;
            }
            Profile profile = new Profile(String.valueOf(entry.getKey()), normalizeId(String.valueOf(id)),
                    values.get("value") == null ? null : String.valueOf(values.get("value")),
                    values.get("signature") == null ? null : String.valueOf(values.get("signature")));
            byName.put(profile.name.toLowerCase(Locale.ROOT), profile);
            byId.put(profile.id, profile);
        }
    }

    /**
     * Binds to the loopback address. Port 0 picks a free port; the bound port is returned.
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return getPort();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * The base address to give the plug-in for both look-ups, e.g. http://127.0.0.1:8089.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }
        String namePrefix = "/users/profiles/minecraft/";
        String sessionPrefix = "/session/minecraft/profile/";
        if (path.startsWith(namePrefix)) {
            String name = URLDecoder.decode(path.substring(namePrefix.length()), "UTF-8");
            Profile profile = byName.get(name.toLowerCase(Locale.ROOT));
            if (profile == null) {
                send(exchange, 404, "{\"path\":\"" + escape(path) + "\",\"errorMessage\":\"Couldn't find any profile with name "
                        + escape(name) + "\"}");
                return;
            }
            send(exchange, 200, "{\"id\":\"" + profile.id + "\",\"name\":\"" + escape(profile.name) + "\"}");
            return;
        }
        if (path.startsWith(sessionPrefix)) {
            Profile profile = byId.get(normalizeId(path.substring(sessionPrefix.length())));
            if (profile == null) {
                send(exchange, 204, null);
                return;
            }
            boolean signed = query != null && query.contains("unsigned=false");
            StringBuilder json = new StringBuilder();
            json.append("{\"id\":\"").append(profile.id).append("\",\"name\":\"").append(escape(profile.name)).append("\",\"properties\":[");
            if (profile.value != null) {
                json.append("{\"name\":\"textures\",\"value\":\"").append(escape(profile.value)).append("\"");
                if (signed && profile.signature != null) {
                    json.append(",\"signature\":\"").append(escape(profile.signature)).append("\"");
                }
                json.append("}");
            }
            json.append("]}");
            send(exchange, 200, json.toString());
            return;
        }
        send(exchange, 404, "{\"error\":\"Not Found\",\"path\":\"" + escape(path) + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String normalizeId(String id) {
        return id.trim().replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInProfileService <data.yml> [port]");
            System.exit(2);
            return;
        }
        int port = args.length >= 2 ? Integer.parseInt(args[1]) : 0;
        StandInProfileService service = new StandInProfileService(new File(args[0]));
        service.start(port == 0 ? DEFAULT_PORT : port);
        System.out.println("Stand-in profile service: " + service.getBaseUrl() + " (" + service.byName.size() + " profiles)");
    }

    private static final class Profile {
        private final String name;
        private final String id;
        private final String value;
        private final String signature;

        private Profile(String name, String id, String value, String signature) {
            this.name = name;
            this.id = id;
            this.value = value;
            this.signature = signature;
        }
    }
}
