/*
 * Stand-in for the KIM server and the headset update host (stubs/servers, see README). Neither
 * can be had here, so this small HTTPS server (JDK HttpsServer, self-signed certificate made with
 * keytool) does their work on this machine:
 *   POST /api/vision/v1/enroll              accepts only the enrollment codes it was started with
 *                                           and answers a fresh device id and token with the
 *                                           site, room and floor of that code; 403 otherwise.
 *   POST /api/vision/v1/assistant/messages  checks the bearer token and X-KIM-Vision-Device of an
 *                                           enrolled device (401 otherwise) and answers a reply
 *                                           built from the message, the context and the history
 *                                           it received. It is not a real assistant: it only
 *                                           names what it was sent.
 *   GET  /<file>                            serves a folder (update manifest and APK), when given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private final Set<String> codes;
    private final File folder;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public StandInServer(int port, Set<String> codes, File folder, File keystore, char[] password) throws Exception {
        this.codes = codes;
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/vision/v1/enroll")) {
                enroll(exchange, new JSONObject(body(exchange)));
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/vision/v1/assistant/messages")) {
                assistant(exchange, new JSONObject(body(exchange)));
            } else if ("GET".equals(exchange.getRequestMethod()) && folder != null
                    && path.matches("/[A-Za-z0-9._-]+") && new File(folder, path.substring(1)).isFile()) {
                send(exchange, 200, "application/octet-stream",
                        Files.readAllBytes(new File(folder, path.substring(1)).toPath()));
            } else {
                error(exchange, 404, "tidak ditemukan");
            }
        } catch (Exception e) {
            error(exchange, 400, "permintaan tidak valid: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void enroll(HttpExchange exchange, JSONObject request) throws Exception {
        String code = request.optString("enrollment_code", "");
        if (!codes.contains(code)) {
            error(exchange, 403, "Kode enrollment tidak dikenal atau sudah kedaluwarsa");
            return;
        }
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String deviceId = "quest-" + UUID.randomUUID().toString().substring(0, 8);
        String token = new java.math.BigInteger(1, secret).toString(16);
        tokens.put(deviceId, token);
        // One site and room per code, so enrolling again with a code lands in the same place.
        JSONObject response = new JSONObject()
                .put("device_id", deviceId)
                .put("device_token", token)
                .put("site_id", UUID.nameUUIDFromBytes(("site:" + code).getBytes(StandardCharsets.UTF_8)).toString())
                .put("site_name", "Gedung " + code)
                .put("room_id", UUID.nameUUIDFromBytes(("room:" + code).getBytes(StandardCharsets.UTF_8)).toString())
                .put("room_name", "Ruang Inventaris")
                .put("floor_id", "lantai-1");
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void assistant(HttpExchange exchange, JSONObject request) throws Exception {
        String device = exchange.getRequestHeaders().getFirst("X-KIM-Vision-Device");
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String token = device == null ? null : tokens.get(device);
        if (token == null || !("Bearer " + token).equals(bearer)) {
            error(exchange, 401, "Perangkat belum terdaftar atau token tidak valid");
            return;
        }
        JSONObject context = request.optJSONObject("context");
        if (context == null) context = new JSONObject();
        JSONArray history = request.optJSONArray("history");
        StringBuilder reply = new StringBuilder("Pertanyaan \"").append(request.optString("message")).append("\". ");
        JSONObject selected = context.optJSONObject("selected_object");
        if (selected != null) {
            reply.append("Objek dipilih: ").append(selected.optString("label"))
                    .append(String.format(java.util.Locale.US, " (%.0f%%)", selected.optDouble("score") * 100));
            if (!selected.optString("associated_text").isEmpty()) {
                reply.append(" bertuliskan \"").append(selected.optString("associated_text")).append('"');
            }
            reply.append(". ");
        } else {
            reply.append("Belum ada objek dipilih. ");
        }
        JSONArray visible = context.optJSONArray("visible_labels");
        if (visible != null && visible.length() > 0) reply.append("Terlihat: ").append(join(visible)).append(". ");
        JSONArray texts = context.optJSONArray("ocr_texts");
        if (texts != null && texts.length() > 0) reply.append("Teks terbaca: ").append(join(texts)).append(". ");
        reply.append("Giliran percakapan ke-").append(history == null ? 1 : history.length()).append('.');
        send(exchange, 200, "application/json",
                new JSONObject().put("reply", reply.toString()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String join(JSONArray values) {
        String[] parts = new String[values.length()];
        for (int i = 0; i < parts.length; i++) parts[i] = values.optString(i).replace('\n', ' ');
        return String.join(", ", parts);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String detail) throws IOException {
        send(exchange, status, "application/json",
                ("{\"detail\":" + JSONObject.quote(detail) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: StandInServer PORT KEYSTORE PASSWORD CODE[,CODE...] [FOLDER] */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]),
                new HashSet<>(Arrays.asList(args[3].split(","))),
                args.length > 4 ? new File(args[4]) : null, new File(args[1]), args[2].toCharArray()).start();
        System.out.println("Stand-in KIM/update server on https://127.0.0.1:" + server.port());
    }
}
