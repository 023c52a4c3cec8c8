package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.button;
import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The system check dialog, and headset updates against the update host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemAndUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer host;
    /**
     * Served as KIMQuestVision-11.apk; every published manifest gives its length as the size, so a
     * test can make only the hash disagree.
     */
    private final byte[] apk = "newer apk bytes".getBytes(StandardCharsets.US_ASCII);

    @Before
    public void start() throws Exception {
        Files.write(new File(folder.getRoot(), "KIMQuestVision-11.apk").toPath(), apk);
        host = new StandInServer(443, Collections.emptySet(), folder.getRoot(), new File("target/stand-in.p12"),
                "changeit".toCharArray()).start();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The version name is derived from the code: 11 gives 0.3.1 and 10 gives 0.3.0. The URL always
     * names the -11 APK, whatever code is published.
     */
    private void publish(long versionCode, byte[] hashed) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for the 32-byte digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(hashed)) sha.append(String.format("%02x", b));
        JSONObject manifest = new JSONObject().put("schema", 1).put("package_name", "com.solmeno.questvision")
                .put("version_name", "0.3." + (versionCode - 10)).put("version_code", versionCode)
                .put("size", apk.length).put("sha256", sha).put("channel", "stable")
                .put("url", "https://vr-updates.example/KIMQuestVision-11.apk");
        Files.write(new File(folder.getRoot(), "kim-quest-vision-update.json").toPath(),
                manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * When no button reads Update, the one reading Pasang update is pressed, so a second call
     * after an offer goes on to the install; the status is read once it starts with the expected
     * prefix.
     */
    private static String pressUpdate(MlKitEngineActivity activity, String expectedStart) throws Exception {
        Button update = button(activity.getWindow().getDecorView(), "Update");
        if (update == null) update = button(activity.getWindow().getDecorView(), "Pasang update");
        update.performClick();
        waitFor(() -> activity.statusView.getText().toString().startsWith(expectedStart));
        return activity.statusView.getText().toString();
    }

    @Test
    public void systemCheckDialogHoldsTheSelfTestAndTheProfile() throws Exception {
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        // Cleared first so the dialog read below is the one this click opens.
        ShadowAlertDialog.reset();
        button(activity.getWindow().getDecorView(), "Cek Sistem").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ScrollView body = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String report = ((TextView) body.getChildAt(0)).getText().toString();
        assertTrue(report, report.contains("LOLOS • Storage privat dapat ditulis"));
        // The test expects the model line to fail while private storage passes.
        assertTrue(report, report.contains("GAGAL • Model: "));
        // Profile and plan come from a fresh inspect of the same activity, so the test holds no
        // fixed text for them.
        DeviceCapabilityProfile profile = DeviceCapabilityProfile.inspect(activity);
        assertTrue(report, report.contains("Profil: " + profile.recommendedProfile()));
        assertTrue(report, report.contains("Pemanfaatan: " + profile.utilizationPlan()));
        assertTrue(report, report.contains("Geotag: Quest: geotag dinonaktifkan"));
    }

    @Test
    public void checkOffersANewerVersionAndSaysUpToDateForTheCurrentOne() throws Exception {
        publish(11, apk);
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        assertEquals("Update Quest 0.3.1 [stable] tersedia.", pressUpdate(activity, "Update Quest 0.3.1"));
        assertTrue(button(activity.getWindow().getDecorView(), "Pasang update").isEnabled());

        publish(10, apk);
        // A fresh activity, so the second check starts without the offer from the first.
        MlKitEngineActivity current = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        assertEquals("Quest sudah memakai versi terbaru 0.3.0.", pressUpdate(current, "Quest sudah"));
    }

    @Test
    public void apkWhoseHashDoesNotMatchTheManifestIsRefused() throws Exception {
        // Size still matches, so the check offers the update and only the install meets the digest
        // mismatch.
        publish(11, "other bytes".getBytes(StandardCharsets.US_ASCII));
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        pressUpdate(activity, "Update Quest 0.3.1");
        assertEquals("Update Quest dibatalkan: Ukuran atau SHA-256 APK tidak cocok",
                pressUpdate(activity, "Update Quest dibatalkan"));
    }
}
