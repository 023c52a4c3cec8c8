/*
 * Registers this device with a KIM AI server by posting an enrollment code and device details over
 * HTTPS, then stores the credentials from the server's reply. Network work runs on one background
 * thread. Results return to the caller on the main thread through Callback. After close(), the
 * executor is shut down and later results are dropped instead of posted. summary() reads the
 * stored enrollment to build a status line.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class KimAiEnrollmentClient {
    /**
     * Runs on the main thread. The message is display text: a connection summary on success, or an
     * error reason on failure.
     */
    interface Callback { void onResult(boolean success, String message); }

    private final Context context;
    private final VisionCredentialStore credentials;
    /**
     * A single thread runs enrollments one after another, so overlapping enroll() calls never send
     * requests at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Marked volatile because close() sets it on the caller's thread while the worker thread reads
     * it in post().
     */
    private volatile boolean closed;

    KimAiEnrollmentClient(Context context) {
        // Holding the application context avoids keeping an Activity alive through the background
        // task.
        this.context = context.getApplicationContext();
        this.credentials = new VisionCredentialStore(this.context);
    }

    /**
     * Returns at once. Failures inside the task, including a bad URL or a missing device id, reach
     * the callback as a failure message instead of being thrown.
     */
    void enroll(String rawServerUrl, String code, Callback callback) {
        executor.execute(() -> {
            try {
                String server = VisionSyncProtocol.normalizeServerUrl(rawServerUrl);
                String androidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // An id that is missing or shorter than eight characters aborts before any request
                // is made.
                if (androidId == null || androidId.length() < 8) {
                    throw new SecurityException(
                            "identitas perangkat Android tidak tersedia");
                }
                JSONObject payload = new JSONObject();
                // A null code is sent as an empty string; any other code has surrounding
                // whitespace trimmed.
                payload.put("enrollment_code", code == null ? "" : code.trim());
                payload.put("device_fingerprint",
                        "com.solmeno.questvision:" + androidId);
                payload.put("app_version", BuildConfig.VERSION_NAME);
                payload.put("platform_version", Build.MANUFACTURER + " "
                        + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                HttpsURLConnection connection = (HttpsURLConnection)
                        VisionSyncProtocol.endpoint(server, "/api/vision/v1/enroll")
                                .openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                    // Must be set before the output stream is opened. It sends a known
                    // Content-Length instead of buffering the whole body.
                    connection.setFixedLengthStreamingMode(body.length);
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    int status = connection.getResponseCode();
                    // For non-2xx codes the body is on the error stream, because getInputStream
                    // would throw instead.
                    InputStream stream = status >= 200 && status < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream();
                    String text = readSmall(stream);
                    if (status < 200 || status >= 300) {
                        String detail = "HTTP " + status;
                        try {
                            // If the error body is JSON with a detail field, that text replaces
                            // the plain HTTP status; an unparsable body keeps the status.
                            detail = new JSONObject(text).optString("detail", detail);
                        } catch (Exception ignored) {}
                        throw new IllegalStateException(detail);
                    }
                    JSONObject response = new JSONObject(text);
                    // Saving comes before the success post, so a failed save goes down the failure
                    // path and no success is reported.
                    credentials.save(server, response);
                    post(() -> callback.onResult(true,
                            "Terhubung ke " + response.optString("site_name", "KIM")
                                    + " / " + response.optString("room_name",
                                    "lokasi belum ditentukan")));
                } finally {
                    // Runs on both success and failure, so the connection is released even when
                    // reading or parsing throws.
                    connection.disconnect();
                }
            } catch (Exception error) {
                // An empty message falls back to the exception class name. Long messages are cut
                // to 180 characters to keep the displayed text short.
                String message = error.getMessage();
                if (message == null || message.trim().isEmpty()) {
                    message = error.getClass().getSimpleName();
                }
                if (message.length() > 180) message = message.substring(0, 180);
                // Copied into an effectively final local so the lambda can capture it.
                String reason = message;
                post(() -> callback.onResult(false, "Enrollment gagal: " + reason));
            }
        });
    }

    /**
     * Any failure opening the store becomes a status string rather than an exception.
     */
    String summary() {
        try {
            VisionCredentialStore.Enrollment loaded = credentials.load();
            return loaded == null ? "KIM AI belum enrollment"
                    : "KIM AI: " + loaded.siteName + " / " + loaded.roomName;
        } catch (Exception error) {
            return "Kredensial KIM AI tidak dapat dibuka";
        }
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a running enrollment, and any post() that runs after closed is
        // set is dropped.
        executor.shutdownNow();
    }

    private void post(Runnable action) {
        if (!closed) main.post(action);
    }

    /**
     * Reads the whole stream into a string and closes it. It fails once more than 256 KiB (262,144
     * bytes) have arrived. A null stream, which getErrorStream can return, yields an empty string.
     */
    private static String readSmall(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output =
                new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > 256 * 1024) {
                    throw new IllegalStateException("respons terlalu besar");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
