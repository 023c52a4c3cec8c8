package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QuestAutoUpdaterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Accepted as is on the stable channel, as the first case shows; its sha256 is 64 hex
     * characters and its size 1024 bytes.
     */
    private static JSONObject valid() throws Exception {
        return new JSONObject().put("schema", 1).put("package_name", "com.solmeno.questvision")
                .put("version_name", "0.3.1").put("version_code", 11).put("size", 1024).put("channel", "stable")
                .put("sha256", "ab".repeat(32)).put("url", "https://vr-updates.example/KIMQuestVision-11.apk");
    }

    /**
     * Each call writes the manifest under the given name and builds a new activity, so no state
     * carries between cases; the one-element array lets the callback hand its text out of the
     * lambda.
     */
    private String check(String channel, String file, JSONObject manifest) throws Exception {
        Files.write(new File(folder.getRoot(), file).toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] message = {null};
        new QuestAutoUpdater(activity, channel, (text, canUpdate, busy) -> {
            // Busy callbacks are progress notices, so only the first non-busy text is kept as the
            // outcome.
            if (!busy) message[0] = text;
        }).check();
        waitFor(() -> message[0] != null);
        return message[0];
    }

    @Test
    public void manifestsThatBreakARuleAreRefused() throws Exception {
        StandInServer host = new StandInServer(443, Collections.emptySet(), folder.getRoot(),
                new File("target/stand-in.p12"), "changeit".toCharArray()).start();
        try {
            String json = "kim-quest-vision-update.json";
            String failed = "Pemeriksaan update Quest gagal: ";
            assertEquals("Update Quest 0.3.1 [stable] tersedia.", check("stable", json, valid()));
            assertEquals(failed + "Schema tidak didukung", check("stable", json, valid().put("schema", 2)));
            assertEquals(failed + "Package Quest tidak cocok", check("stable", json, valid().put("package_name", "com.lain")));
            assertEquals(failed + "Channel Quest tidak cocok", check("stable", json, valid().put("channel", "beta")));
            // 141 × 1024 × 1024 = 147,849,216 bytes is refused with the version-or-size message,
            // while the base 1024 passes.
            assertEquals(failed + "Versi atau ukuran Quest tidak valid",
                    check("stable", json, valid().put("size", 141L * 1024L * 1024L)));
            // 62 hex characters rather than 64.
            assertEquals(failed + "SHA-256 tidak valid", check("stable", json, valid().put("sha256", "ab".repeat(31))));
            // A host that merely begins with the accepted name, and plain http to that very name,
            // both give the same refusal.
            assertEquals(failed + "Host update Quest tidak diizinkan",
                    check("stable", json, valid().put("url", "https://vr-updates.example.evil/x.apk")));
            assertEquals(failed + "Host update Quest tidak diizinkan",
                    check("stable", json, valid().put("url", "http://vr-updates.example/x.apk")));
            // An unknown channel is read as stable; beta reads its own file, where a missing
            // channel counts as stable.
            assertEquals("Update Quest 0.3.1 [stable] tersedia.", check("nightly", json, valid()));
            JSONObject unlabelled = valid();
            unlabelled.remove("channel");
            assertEquals(failed + "Channel Quest tidak cocok",
                    check("beta", "kim-quest-vision-update-beta.json", unlabelled));
        } finally {
            // In finally, so the host is stopped even when an assertion fails.
            host.stop();
        }
    }
}
