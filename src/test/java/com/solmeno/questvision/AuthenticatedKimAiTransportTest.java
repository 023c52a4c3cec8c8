/*
 * Drives AuthenticatedKimAiTransport against a local HTTPS server. Before enrollment the transport
 * reports "BELUM ENROLL" and each send fails. After ScriptedServer.enroll saves credentials
 * through VisionCredentialStore, the same transport reports "TERHUBUNG", and each scripted status
 * and body maps to one reply or error string. The error helper blocks until the callback fires.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatedKimAiTransportTest {
    /** A KIM endpoint that answers with a set status and body; "{history}" becomes the history size. */
    static final class ScriptedServer implements AutoCloseable {
        private final HttpsServer server;
        /**
         * Volatile because the test thread changes the status and body between sends while the
         * handler reads them on the server's thread.
         */
        volatile int status = 200;
        volatile String body = "{}";

        ScriptedServer() throws Exception {
            // The TLS context gets key managers only: the server presents a certificate from a
            // PKCS12 file and needs no trust managers of its own.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/stand-in.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            // Port 0 lets the OS pick a free port; enroll reads the real port back from
            // getAddress.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // Only this path is answered, so the transport must post its messages here.
            server.createContext("/api/vision/v1/assistant/messages", exchange -> {
                JSONArray history;
                // The request body must be JSON with a "history" array. A JSONException is wrapped
                // in IOException because the handler may only throw IOException.
                try {
                    history = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getJSONArray("history");
                } catch (org.json.JSONException e) {
                    throw new java.io.IOException(e);
                }
                // A body containing "{history}" echoes how many history entries the request
                // carried.
                byte[] out = body.replace("{history}", String.valueOf(history.length())).getBytes(StandardCharsets.UTF_8);
                // The declared length must equal the byte count written, so it is taken from the
                // encoded array rather than from the string.
                exchange.sendResponseHeaders(status, out.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
            });
            server.start();
        }

        void enroll(Context context) throws Exception {
            new VisionCredentialStore(context).save("localhost:" + server.getAddress().getPort(),
                    new JSONObject().put("device_id", "quest-1").put("device_token", "token-1"));
        }

        @Override public void close() {
            server.stop(0);
        }
    }

    /**
     * The one-element array lets the anonymous callback store its result from another thread, and
     * waitFor polls until it is set. A reply is prefixed so that it is told apart from an error.
     */
    private static String error(KimAiTransport transport) throws Exception {
        String[] result = {null};
        transport.send("Ini apa?", null, null, new KimAiTransport.Callback() {
            @Override public void onReply(String answer) { result[0] = "reply: " + answer; }
            @Override public void onError(String reason) { result[0] = reason; }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void errorsCarryTheServersDetailOrTheStatus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthenticatedKimAiTransport transport = new AuthenticatedKimAiTransport(context);
        assertEquals("BELUM ENROLL", transport.statusLabel());
        // With no enrollment the send fails before any network call, so no server is needed yet.
        assertEquals("perangkat belum enrollment", error(transport));
        try (ScriptedServer server = new ScriptedServer()) {
            server.enroll(context);
            // Credentials saved after the transport was built are seen by it, so it does not
            // capture them at construction.
            assertEquals("TERHUBUNG", transport.statusLabel());
            server.status = 500;
            server.body = "oops";
            // A body that is not JSON falls back to the bare status code.
            assertEquals("HTTP 500", error(transport));
            server.status = 403;
            server.body = "{\"detail\":\"token kedaluwarsa\"}";
            // A "detail" field in the body takes precedence over the status code.
            assertEquals("token kedaluwarsa", error(transport));
            server.status = 200;
            server.body = "{\"reply\":\"  \"}";
            // A reply made only of whitespace counts as empty.
            assertEquals("balasan KIM AI kosong", error(transport));
            server.body = "{\"reply\":\"\",\"detail\":\"antrian penuh\"}";
            // An empty reply with a detail reports the detail instead of the generic empty
            // message.
            assertEquals("antrian penuh", error(transport));
            server.body = "{\"reply\":\" siap \"}";
            // A non-empty reply is trimmed before it is delivered.
            assertEquals("reply: siap", error(transport));
        }
        transport.close();
    }
}
