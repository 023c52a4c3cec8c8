/*
 * Runs whole user flows against MlKitEngineActivity on a fixed scene. start() registers a back
 * camera and an accelerometer with Robolectric before launching the activity, draws a red cup box
 * on a grey frame and feeds the cup detection once, so every test begins with the cup on the
 * overlay. Tests then tap it with real touch events, click captioned buttons, fill the dialogs
 * those buttons open, and check JSONL files under the app's files directory, the status text, the
 * metrics dialog and the kim_vision preferences. Most saves finish in the background, hence the
 * waits on status text or on file line counts.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.MlKitEngineActivityTest.button;
import static com.solmeno.questvision.QuestHost.find;
import static com.solmeno.questvision.MlKitEngineActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** The object jobs as a user runs them: tap, profile, scan, corrections, feedback, metrics, exports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectJobsTest {
    // A red cup box; with the registered camera (focal 400 px at 640 wide) and the cup's 0.10 m
    // class prior it stands 400 * 0.10 / 180 m away and is 240 px * d / 400 = 0.133 m wide.
    private static final DetectionItem CUP = new DetectionItem("cup", "Gelas", 0.8f, new RectF(200, 150, 440, 330));
    private MlKitEngineActivity activity;
    private Bitmap frame;
    /**
     * Kept so the scan test can push readings through this same sensor.
     */
    private Sensor accelerometer;

    @Before
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A 4 mm focal length over a 6.4 mm wide sensor gives 4 / 6.4 × 640 = 400 px at 640 px
        // wide, the focal length the cup distances rely on.
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4f});
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        activity = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        // Clipping to the cup box paints red only inside it and leaves the rest grey.
        canvas.clipRect(CUP.box);
        canvas.drawColor(Color.RED);
        // One frame with the cup, so it is on the overlay before any tap.
        feed(CUP);
    }

    private void feed(DetectionItem item) throws Exception {
        // Notes renderedFrames first and waits until it grows, so feed returns only after this
        // frame has been drawn.
        int before = activity.renderedFrames;
        activity.labelDetectedObjects(new LiteRtObjectDetector.Result(List.of(item), 9L), frame,
                Collections.emptyList());
        waitFor(() -> activity.renderedFrames > before);
    }

    private void touch(int action, float x, float y) {
        // Sent straight to the overlay, with zero down and event times and no meta state.
        activity.overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private RectF onScreen(RectF box) {
        // Converts 640 x 480 frame coordinates to overlay coordinates, matching the frame size
        // passed to labelDetectedObjects.
        return CameraViewportTransform.fitCenter(640, 480, activity.overlay.getWidth(),
                activity.overlay.getHeight()).map(box);
    }

    private void tapCup() {
        RectF box = onScreen(CUP.box);
        // A down and an up at the same point make a tap on the cup's centre.
        touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(MotionEvent.ACTION_UP, box.centerX(), box.centerY());
    }

    private void click(String caption) {
        button(activity.getWindow().getDecorView(), caption).performClick();
    }

    /** Runs the action and waits for the dialog it opens, through any background work. */
    private AlertDialog dialogAfter(Runnable action) throws Exception {
        // Cleared first so a dialog left over from an earlier step cannot satisfy the wait.
        ShadowAlertDialog.reset();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String profileSummary() throws Exception {
        return shadowOf(dialogAfter(() -> click("Profil"))).getMessage().toString();
    }

    private File file(String path) {
        return new File(activity.getFilesDir(), path);
    }

    /**
     * Returns 0 for a file not yet written, so counts can be taken before the first save;
     * IOException becomes an AssertionError because the BooleanSupplier given to waitFor cannot
     * throw checked exceptions.
     */
    private static int lines(File file) {
        try {
            return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private BooleanSupplier status(String prefix) {
        return () -> activity.statusView.getText().toString().startsWith(prefix);
    }

    @Test
    public void tapSelectsTheObjectAndProfileIsShownAndRecorded() throws Exception {
        tapCup();
        String summary = profileSummary();
        assertTrue(summary, summary.startsWith("Warna utama: "));
        // Distance 400 × 0.10 / 180 = 0.222 m and width 240 × 0.222 / 400 = 0.133 m, shown as 0.13
        // m; showing the profile also writes one observation row and makes the cup the selected
        // object.
        assertTrue(summary, summary.contains("Dimensi dugaan: 0.13 m"));
        assertEquals(1, lines(file("vision_inventory/observations.jsonl")));
        assertEquals("Gelas", activity.currentContext().getJSONObject("selected_object").getString("label"));
    }

    @Test
    public void scanKeepsViewsOnlyWhileTheDeviceIsStable() throws Exception {
        tapCup();
        click("Scan 3D");
        // The first two frames after Scan 3D arrive before any motion reading, and both are kept
        // as views.
        feed(CUP);
        feed(CUP);
        for (int i = 0; i < 3; i++) {
            // Three readings of (0, 0, 40) come in before the next frame, which then does not
            // raise the view count above 2.
            shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer)
                            .setValues(new float[] {0f, 0f, 40f}).setTimestamp(i).build());
        }
        feed(CUP);
        assertTrue(activity.statusView.getText().toString().contains("scan 3D: 2 view"));
        // Three observation rows for the three scanned frames, against two saved images.
        assertEquals(3, lines(file("vision_inventory/observations.jsonl")));
        File[] scans = file("vision_inventory/scan_sessions").listFiles();
        // scans[0] is the session directory; its images folder holds the two kept views.
        assertEquals(2, new File(scans[0], "images").list().length);
        click("Stop scan");
        assertEquals("Scan 3D selesai • 1 sesi scan", activity.statusView.getText().toString());
    }

    @Test
    public void materialCorrectionFromTheProfileIsRecorded() throws Exception {
        tapCup();
        AlertDialog profile = dialogAfter(() -> click("Profil"));
        // The profile's neutral button opens the material form; the text field and checkbox used
        // are the first of each type found in it.
        AlertDialog material = dialogAfter(() -> profile.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        View form = shadowOf(material).getView();
        find(form, EditText.class).setText("baja");
        find(form, CheckBox.class).setChecked(true);
        material.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes in the background, so the test waits for the status before reading the
        // file.
        waitFor(status("Koreksi material tersimpan"));
        String row = Files.readAllLines(file("vision_inventory/material_corrections.jsonl").toPath()).get(0);
        assertTrue(row, row.contains("\"material\":\"baja\"") && row.contains("\"physically_verified\":true"));
    }

    private void calibrate(String knownWidth) throws Exception {
        // Opens the profile, goes through its negative button into the scale dialog and submits
        // the known width; idling the main looper lets the status update before the caller reads
        // it.
        AlertDialog profile = dialogAfter(() -> click("Profil"));
        AlertDialog scale = dialogAfter(() -> profile.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        find(shadowOf(scale).getView(), EditText.class).setText(knownWidth);
        scale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void scaleCalibrationChangesTheNextProfileAndRefusesOutOfRange() throws Exception {
        tapCup();
        calibrate("0.2");
        // 0.2 m known against 0.133 m estimated gives 0.2 / 0.1333 = 1.5, and the next profile
        // reports 0.133 × 1.5 = 0.20 m.
        assertEquals("Skala: 1.500x dari cup", activity.statusView.getText().toString());
        assertTrue(profileSummary().contains("Dimensi dugaan: 0.20 m"));
        // 5 m against the calibrated 0.20 m would be a 25x correction; the status carries the
        // refusal's message.
        calibrate("5");
        assertEquals("Kalibrasi ditolak: Scale correction outside safe 0.20x-5.00x range",
                activity.statusView.getText().toString());
    }

    @Test
    public void feedbackActionsLandInDatasetMetricsCalibratorAndMemory() throws Exception {
        tapCup();
        // Each review button appends one row to annotations.jsonl; waiting on the count after each
        // click keeps the rows in click order.
        for (String caption : new String[] {"Benar", "Salah", "Tidak tahu"}) {
            int before = lines(file("vision_training/annotations.jsonl"));
            click(caption);
            waitFor(() -> lines(file("vision_training/annotations.jsonl")) == before + 1);
        }
        AlertDialog correction = dialogAfter(() -> click("Koreksi"));
        find(shadowOf(correction).getView(), EditText.class).setText("mug");
        correction.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label correction makes the fourth dataset row.
        waitFor(status("Feedback tersimpan • dataset 4 baris"));

        // A drag over empty space marks a missed object, kept with its frame when ticked.
        find(activity.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        RectF missed = onScreen(new RectF(20, 20, 120, 100));
        // Down at one corner of an empty area and a move to the opposite corner; releasing there
        // opens the label dialog.
        touch(MotionEvent.ACTION_DOWN, missed.left, missed.top);
        touch(MotionEvent.ACTION_MOVE, missed.right, missed.bottom);
        AlertDialog label = dialogAfter(() -> touch(MotionEvent.ACTION_UP, missed.right, missed.bottom));
        find(shadowOf(label).getView(), EditText.class).setText("stapler");
        label.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(status("Feedback tersimpan • dataset 5 baris"));

        List<String> rows = Files.readAllLines(file("vision_training/annotations.jsonl").toPath());
        // Rows 3 and 4 are the correction and the manual box, in that order.
        assertTrue(rows.get(3), rows.get(3).contains("\"action\":\"corrected\"") && rows.get(3).contains("\"corrected_label\":\"mug\""));
        assertTrue(rows.get(4), rows.get(4).contains("\"action\":\"missed_manual\"") && rows.get(4).contains("\"raw_frame_saved_by_consent\":true"));
        String metrics = find(shadowOf(dialogAfter(() -> click("Metrik"))).getView(), TextView.class)
                .getText().toString();
        // Three reviews with one correct give 1 / 3 = 33.3%; the correction and the missed object
        // are counted on their own lines.
        assertTrue(metrics, metrics.contains("Review pengguna: 3\nBenar tanpa koreksi: 33.3%\nSalah: 1\n"
                + "Label diperbaiki: 1\nTidak tahu: 1\nObjek terlewat: 1"));
        // One image: the frame kept with the ticked manual box.
        assertTrue(metrics, metrics.contains("Dataset: 5 baris, 1 gambar"));
        // correct once, wrong twice (incorrect and the correction) for "cup".
        assertEquals(AdaptiveConfidenceCalibrator.calibrate(0.5f, 1, 2),
                new AdaptiveConfidenceCalibrator(activity.getSharedPreferences("kim_vision", 0)).calibrate("cup", 0.5f), 1e-6f);
        // The correction is recalled for the same kind of box on the next frame.
        feed(CUP);
        // The recalled correction appears as Mug.
        assertEquals("Mug", activity.lastItems.get(0).displayLabel);
    }

    @Test
    public void exportsWriteTheThreeZipsToTheChosenDocuments() throws Exception {
        tapCup();
        // One review and one profile give both the dataset and the inventory rows to export.
        click("Benar");
        profileSummary();
        // Entry names that export kinds 0, 1 and 2 must each contain.
        String[][] expected = {
                {"annotations.jsonl", "classes.txt"},
                {"observations.jsonl", "inventory-export.json", "SCHEMA-NOTES.txt"},
                {"observations.jsonl", "inventory-export.json", "SYNC-NOTES.txt"}};
        for (int kind = 0; kind < 3; kind++) {
            activity.chooseExportTarget(kind);
            // chooseExportTarget starts a create-document request; the test answers it with a file
            // URI in the cache directory, as a user's pick would.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
            File target = new File(activity.getCacheDir(), "export-" + kind + ".zip");
            // Cleared so the previous kind's Ekspor selesai cannot end this wait early.
            activity.statusView.setText("");
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            waitFor(status("Ekspor selesai"));
            List<String> names = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(target))) {
                // Collects every entry name, so the order inside the zip does not matter.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
            }
            for (String name : expected[kind]) assertTrue(kind + " " + names, names.contains(name));
        }
    }
}
