/*
 * Runs enrollment and chat through the main activity against a local HTTPS server, as a user
 * would. The test taps the database button, fills the dialog, then asks the panel about a selected
 * detection. Each test starts a new server on a free port and a new activity, with a fixed device
 * ID and Indonesian speech available, and stops the server afterwards. The protocol's server URL
 * rules are checked as well.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.button;
import static com.solmeno.questvision.QuestHost.find;
import static com.solmeno.questvision.MlKitEngineActivityTest.hit;
import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandInServer;

/** Enrollment and chat against the KIM server stand-in, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class KimAiTest {
    private StandInServer server;
    private MlKitEngineActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back later through port(); the set holds
        // the one code the server accepts.
        server = new StandInServer(0, Set.of("KODE-UJI"), null, new File("target/stand-in.p12"),
                "changeit".toCharArray()).start();
        // Gives the device a fixed ANDROID_ID before the activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Declares Indonesian available to the shadow speech engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
        activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void enroll(String code) {
        // Clearing earlier dialogs makes the latest alert dialog the one this click opens.
        ShadowAlertDialog.reset();
        button(activity.getWindow().getDecorView(), "Database KIM").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The form's first field takes host and port, the second takes the enrollment code.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("localhost:" + server.port());
        ((EditText) form.getChildAt(1)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs tasks posted to the main looper, so the dialog's action is handled before any wait
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView textStartingWith(View view, String prefix) {
        // Returns the first TextView whose text starts with the prefix, or null.
        return find(view, TextView.class, prefix);
    }

    @Test
    public void enrollmentSavesCredentialsRebindsInventoryAndConnectsThePanel() throws Exception {
        View root = activity.getWindow().getDecorView();
        assertNotNull(textStartingWith(root, "BELUM ENROLL"));
        enroll("KODE-UJI");
        // Enrollment finishes asynchronously, so the status is polled.
        waitFor(() -> activity.statusView.getText().toString().startsWith("Terhubung ke Gedung KODE-UJI"));
        VisionCredentialStore.Enrollment saved = new VisionCredentialStore(activity).load();
        // The stored URL gains the https scheme, although only host and port were typed.
        assertEquals("https://localhost:" + server.port(), saved.serverUrl);
        assertNotNull(textStartingWith(root, "TERHUBUNG"));
        // The site ID is the name-based UUID of the code prefixed with site:. The inventory
        // context file is polled until it contains that ID.
        String site = UUID.nameUUIDFromBytes("site:KODE-UJI".getBytes(StandardCharsets.UTF_8)).toString();
        File context = new File(activity.getFilesDir(), "vision_inventory/inventory_context.json");
        waitFor(() -> readQuietly(context).contains(site));
    }

    /**
     * Returns an empty string for a missing or unreadable file, so the wait keeps polling.
     */
    private static String readQuietly(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void wrongCodeShowsTheServersDetail() throws Exception {
        enroll("SALAH");
        waitFor(() -> activity.statusView.getText().toString().startsWith("Enrollment gagal"));
        // After its prefix, the status shows the server's own detail text.
        assertEquals("Enrollment gagal: Kode enrollment tidak dikenal atau sudah kedaluwarsa",
                activity.statusView.getText().toString());
        // A failed enrollment stores no credentials.
        assertEquals(null, new VisionCredentialStore(activity).load());
    }

    @Test
    public void chatQuestionGetsAReplyAboutTheSelectedObjectAndSpeaksIt() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completes speech initialisation by hand, so replies can be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        enroll("KODE-UJI");
        waitFor(() -> activity.statusView.getText().toString().startsWith("Terhubung"));
        DetectionItem cup = new DetectionItem("cup", "Gelas", 0.8f, new RectF(200, 150, 440, 330));
        // Feeds one 0.8 cup detection on a 640x480 frame straight into labelling.
        activity.labelDetectedObjects(new LiteRtObjectDetector.Result(List.of(cup), 5L),
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), Collections.emptyList());
        // Waits until the overlay has drawn that frame before mapping coordinates.
        waitFor(() -> activity.renderedFrames == 1);
        // Maps the box from frame pixels into overlay pixels with fit-centre scaling, so the tap
        // lands on the drawn cup.
        RectF box = CameraViewportTransform.fitCenter(640, 480, activity.overlay.getWidth(),
                activity.overlay.getHeight()).map(cup.box);
        activity.selectAt(box.centerX(), box.centerY());
        assertNotNull(hit(activity, cup, 640, 480));

        View root = activity.getWindow().getDecorView();
        // The panel's question field is the only text field on the main screen.
        find(root, EditText.class, null).setText("Ini apa?");
        button(root, "Kirim").performClick();
        waitFor(() -> textStartingWith(root, "Anda: Ini apa?\nKIM: ") != null);
        // The reply names the question, the selected object by its display label with 0.8 shown as
        // 80%, the visible objects, and turn number 1.
        String reply = "Pertanyaan \"Ini apa?\". Objek dipilih: Gelas (80%). Terlihat: Gelas. Giliran percakapan ke-1.";
        assertTrue(textStartingWith(root, "Anda: Ini apa?").getText().toString().endsWith(reply));
        // The same text is handed to speech.
        assertEquals(reply, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void serverUrlMustBeHttpsWithAHost() throws Exception {
        // Spaces are trimmed, the https scheme is added and trailing slashes are dropped.
        assertEquals("https://kim.example:8443", VisionSyncProtocol.normalizeServerUrl(" kim.example:8443// "));
        // A plain http scheme, a scheme without a host, and an empty string must each throw
        // IllegalArgumentException; fail flags any input that is accepted.
        for (String bad : new String[] {"http://kim.example", "https://", ""}) {
            try {
                VisionSyncProtocol.normalizeServerUrl(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
