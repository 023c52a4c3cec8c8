/*
 * Drives MlKitEngineActivity under Robolectric with native graphics. Frames and detector results
 * go in through onFrame or labelDetectedObjects, the activity finishes their processing
 * asynchronously and raises renderedFrames once the overlay is drawn, and the tests then read
 * lastItems or hit-test the overlay. Control buttons are found by caption prefix, and one test
 * builds a second activity after destroying the first to see which settings came back. The static
 * helpers waitFor and button are also imported by ObjectJobsTest.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MlKitEngineActivityTest {
    /**
     * Polls the condition, idling the main looper on each pass so results posted from background
     * work get delivered, and sleeps 20 ms between passes; it fails with "timed out" once 60 s
     * pass without the condition holding.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    static Bitmap textFrame(String text) {
        // A 640 x 480 white frame with the text in black at 64 px, baseline at (40, 260).
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64f);
        canvas.drawText(text, 40f, 260f, paint);
        return frame;
    }

    @Test
    public void frameWithTextShowsOcrBoxesOnTheOverlay() throws Exception {
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        // onFrame must accept the frame; the OCR result arrives later, so the test waits for the
        // first render.
        assertTrue(activity.onFrame(textFrame("GUDANG SELATAN")));
        waitFor(() -> activity.renderedFrames == 1);
        DetectionItem text = null;
        // If several OCR items come back, the last one is kept.
        for (DetectionItem item : activity.lastItems) if (item.ocrText) text = item;
        assertNotNull(text);
        assertEquals("ocr_text", text.rawLabel);
        assertTrue(text.displayLabel, text.displayLabel.contains("GUDANG"));
    }

    static Button button(View view, String prefix) {
        return QuestHost.find(view, Button.class, prefix);
    }

    /**
     * Maps a frame-space box onto the overlay with CameraViewportTransform.fitCenter and hit-tests
     * its centre; null means nothing pickable is there.
     */
    static DetectionItem hit(MlKitEngineActivity activity, DetectionItem item, int width, int height) {
        RectF box = CameraViewportTransform.fitCenter(width, height,
                activity.overlay.getWidth(), activity.overlay.getHeight()).map(item.box);
        return activity.overlay.hitTest(box.centerX(), box.centerY());
    }

    @Test
    public void detectionIsResolvedCalibratedTranslatedAndTrackedOnTheOverlay() throws Exception {
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        // Four confirmed "wall appliance" reviews: weight 0.1 toward the posterior 6/8.
        activity.getSharedPreferences("kim_vision", 0).edit()
                .putInt("calibration_wall_appliance_correct", 4).commit();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        DetectionItem remote = new DetectionItem("remote", "Remote", 0.80f, new RectF(100, 40, 420, 200));
        activity.labelDetectedObjects(new LiteRtObjectDetector.Result(List.of(remote), 12L), frame,
                Collections.emptyList());
        waitFor(() -> activity.renderedFrames == 1);
        DetectionItem shown = hit(activity, remote, 640, 480);
        assertNotNull(shown);
        assertEquals("wall appliance", shown.rawLabel);
        assertEquals("Perangkat dinding", shown.displayLabel);
        // Expected score 0.9 × 0.54 + 0.1 × 0.75 = 0.486 + 0.075 = 0.561; the remote detection is
        // shown under the resolved label wall appliance with its translated caption.
        assertEquals(0.9f * 0.54f + 0.1f * 0.75f, shown.score, 1e-4f);
        // The first track created gets id 0.
        assertEquals(0, shown.trackId);

        // The same object in the next frame keeps its track.
        activity.labelDetectedObjects(new LiteRtObjectDetector.Result(List.of(remote), 12L), frame,
                Collections.emptyList());
        waitFor(() -> activity.renderedFrames == 2);
        // The same box on the next frame must match the existing track rather than open a new one.
        assertEquals(0, hit(activity, remote, 640, 480).trackId);
    }

    @Test
    public void cyclingControlsChangeTheOverlayAndSavedOnesSurviveARestart() throws Exception {
        ActivityController<MlKitEngineActivity> first = Robolectric.buildActivity(MlKitEngineActivity.class).setup();
        MlKitEngineActivity activity = first.get();
        View root = activity.getWindow().getDecorView();
        // Put on the overlay directly with setDetections, so no detection pass or render is needed
        // before hit-testing.
        DetectionItem text = new DetectionItem("ocr_text", "RAK", 1f, new RectF(20, 20, 120, 60), -1, Float.NaN, true);
        activity.overlay.setDetections(List.of(text), 640, 480);
        assertNotNull(hit(activity, text, 640, 480));
        button(root, "Tampilan").performClick();
        // Tap-focus mode: text boxes can no longer be picked.
        assertNull(hit(activity, text, 640, 480));
        button(root, "Zona").performClick();
        // One click moves Zona from its starting state to Tengah; Malam switches to ON.
        assertEquals("Zona: Tengah", button(root, "Zona").getText().toString());
        button(root, "Malam").performClick();
        assertEquals("Malam: ON", button(root, "Malam").getText().toString());

        // With the centre zone on, a detection at the frame's edge is filtered out.
        DetectionItem edge = new DetectionItem("cup", "Gelas", 0.9f, new RectF(0, 0, 60, 60));
        // Centred at (320, 240), the middle of the 640 x 480 frame, while the edge box sits in the
        // top-left corner; only one item survives the zone filter.
        DetectionItem middle = new DetectionItem("cup", "Gelas", 0.9f, new RectF(290, 210, 350, 270));
        activity.labelDetectedObjects(new LiteRtObjectDetector.Result(List.of(edge, middle), 5L),
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), Collections.emptyList());
        waitFor(() -> activity.renderedFrames == 1);
        assertEquals(1, activity.lastItems.size());
        // Tearing the first activity down before building the next means the restarted one only
        // sees what was saved.
        first.pause().stop().destroy();

        MlKitEngineActivity restarted = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        View again = restarted.getWindow().getDecorView();
        restarted.overlay.setDetections(List.of(text), 640, 480);
        // Of the three toggles, tap-focus mode and night mode come back after the restart while
        // the zone returns to Mati.
        assertNull(hit(restarted, text, 640, 480));
        assertEquals("Malam: ON", button(again, "Malam").getText().toString());
        assertEquals("Zona: Mati", button(again, "Zona").getText().toString());
    }

    @Test
    public void targetSearchOverTilesCompletesAndCallsDone() throws Exception {
        MlKitEngineActivity activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        boolean[] done = {false};
        // A blank frame searched for botol; the test only requires that the done callback
        // eventually runs.
        activity.scanTargetTiles(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), "botol", () -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
