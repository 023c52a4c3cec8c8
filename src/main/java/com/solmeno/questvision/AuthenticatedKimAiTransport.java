/*
 * Sends one chat message to the enrolled server and delivers the reply on the main thread. send
 * queues the work on a single background thread. That task loads the enrollment, builds the JSON
 * body and calls the static post, which makes one HTTPS request with device and bearer headers.
 * The reply, or a shortened error text, goes back through the instance post to the main-looper
 * Handler. After close, no further callbacks are posted and the executor is shut down with
 * interruption.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTPS chat transport using the enrolled per-device token. */
final class AuthenticatedKimAiTransport implements KimAiTransport {
    /**
     * Caps the number of response bytes readSmall will buffer; a larger body ends in an exception
     * instead of a reply.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    private final VisionCredentialStore credentials;
    /**
     * With a single worker thread, messages go out one at a time in the order send was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because close runs on the caller's thread while the worker reads the flag before
     * posting each callback.
     */
    private volatile boolean closed;

    AuthenticatedKimAiTransport(Context context) {
        credentials = new VisionCredentialStore(context.getApplicationContext());
    }

    @Override public boolean isConfigured() {
        // Any exception while loading credentials counts as not configured, so the status label
        // reads "BELUM ENROLL" instead of failing.
        try {
            VisionCredentialStore.Enrollment saved = credentials.load();
            return saved != null && !saved.serverUrl.isEmpty();
        } catch (Exception e) { return false; }
    }

    @Override public String statusLabel() { return isConfigured() ? "TERHUBUNG" : "BELUM ENROLL"; }

    @Override public void send(String message, JSONObject context, JSONArray history, Callback callback) {
        executor.execute(() -> {
            try {
                VisionCredentialStore.Enrollment saved = credentials.load();
                if (saved == null) throw new SecurityException("perangkat belum enrollment");
                JSONObject body = new JSONObject();
                body.put("message", message);
                // Each send gets a fresh random message id; separately, each request carries its
                // own nonce and timestamp headers.
                body.put("client_message_id", UUID.randomUUID().toString());
                body.put("context", context == null ? new JSONObject() : context);
                body.put("history", history == null ? new JSONArray() : history);
                JSONObject response = post(saved, body);
                String reply = response.optString("reply", "").trim();
                // An empty reply becomes an error carrying the server's "detail" text, or a
                // default text, which the catch below passes to onError.
                if (reply.isEmpty()) throw new IllegalStateException(response.optString("detail", "balasan KIM AI kosong"));
                post(() -> callback.onReply(reply));
            } catch (Exception exception) {
                // Every failure, whether from a missing enrollment, the network, a non-2xx status
                // or an oversized body, ends here as a single onError call.
                post(() -> callback.onError(concise(exception)));
            }
        });
    }

    private static JSONObject post(VisionCredentialStore.Enrollment saved, JSONObject body) throws Exception {
        URL url = VisionSyncProtocol.endpoint(saved.serverUrl, "/api/vision/v1/assistant/messages");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        // The connect timeout is 15 s and the read timeout is 3 minutes.
        connection.setReadTimeout(180_000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-KIM-Vision-Device", saved.deviceId);
        connection.setRequestProperty("Authorization", "Bearer " + saved.deviceToken);
        connection.setRequestProperty("X-Request-Nonce", UUID.randomUUID().toString());
        connection.setRequestProperty("X-Request-Timestamp-Ms", Long.toString(System.currentTimeMillis()));
        // Streams the body with a known Content-Length so the connection does not buffer the whole
        // payload first.
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream so the server's detail text can be
            // shown; a null stream becomes "" in readSmall.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String response = readSmall(stream);
            if (status < 200 || status >= 300) {
                String detail = "HTTP " + status;
                // If the error body is not JSON or has no "detail", the message stays as, for
                // example, "HTTP 401".
                try { detail = new JSONObject(response).optString("detail", detail); } catch (Exception ignored) {}
                throw new IllegalStateException(detail);
            }
            return new JSONObject(response);
        } finally { connection.disconnect(); }
    }

    private static String readSmall(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read, total = 0;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                // The total is checked before each write, so at most MAX_RESPONSE_BYTES are
                // buffered: a body of exactly 256 KiB passes and one more byte fails.
                if (total > MAX_RESPONSE_BYTES) throw new IllegalStateException("respons terlalu besar");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Callbacks are dropped once closed; a runnable already posted before close may still run on
     * the main thread.
     */
    private void post(Runnable action) { if (!closed) main.post(action); }
    private static String concise(Exception exception) {
        String text = exception.getMessage();
        if (text == null || text.trim().isEmpty()) text = exception.getClass().getSimpleName();
        // Messages are cut to 180 characters so a long server or exception text stays short for
        // the user.
        return text.length() > 180 ? text.substring(0, 180) : text;
    }
    /**
     * Sets the flag first so the worker stops posting callbacks, then interrupts the running task
     * and discards queued sends.
     */
    @Override public void close() { closed = true; executor.shutdownNow(); }
}
