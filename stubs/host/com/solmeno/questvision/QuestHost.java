/*
 * The host's part for the start (stubs/host, see README): the headset and its camera cannot run
 * here, so this launcher starts MlKitEngineActivity under Robolectric with the camera permission
 * granted and a back camera registered, plays the camera by handing each decoded image to the
 * activity's frame entry (the method the Camera2 path calls), waits for the frame to be drawn,
 * prints the status line and the overlay's labels, and saves a PNG of the window per frame.
 */
package com.solmeno.questvision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class QuestHost {
    public static void main(String[] args) {
        System.setProperty("questhost.images", String.join(File.pathSeparator, args));
        org.junit.runner.Result result = JUnitCore.runClasses(QuestHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new android.util.SizeF(6.4f, 4.8f));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        ActivityController<MlKitEngineActivity> controller =
                Robolectric.buildActivity(MlKitEngineActivity.class).setup();
        MlKitEngineActivity activity = controller.get();
        waitFor(() -> !activity.statusView.getText().toString().startsWith("Memuat"));
        System.out.println("Mulai: " + activity.statusView.getText());
        int index = 0;
        for (String path : System.getProperty("questhost.images", "").split(File.pathSeparator)) {
            if (path.isEmpty()) continue;
            Bitmap frame = BitmapFactory.decodeFile(path);
            if (frame == null) throw new IllegalArgumentException("not an image: " + path);
            int before = activity.renderedFrames;
            if (!activity.onFrame(frame)) throw new IllegalStateException("frame refused: " + path);
            waitFor(() -> activity.renderedFrames > before);
            index++;
            System.out.println("Frame " + index + " (" + path + ")");
            System.out.println("  Status: " + activity.statusView.getText());
            for (DetectionItem item : activity.lastItems) {
                RectF box = item.box;
                System.out.println(String.format(Locale.US, "  [%s] %s %.0f%% box=(%.0f,%.0f,%.0f,%.0f)",
                        item.ocrText ? "teks" : item.rawLabel, item.displayLabel.replace('\n', ' '),
                        item.score * 100f, box.left, box.top, box.right, box.bottom));
            }
            File png = new File("target", String.format(Locale.US, "host-frame-%d.png", index));
            savePng(activity, frame, png);
            System.out.println("  PNG: " + png.getPath());
        }
        controller.pause().stop().destroy();
    }

    /** The camera preview cannot draw here, so the frame is painted where the preview sits. */
    private static void savePng(MlKitEngineActivity activity, Bitmap frame, File target) throws Exception {
        View root = (View) activity.overlay.getParent();
        root.setBackgroundColor(Color.TRANSPARENT);
        Bitmap out = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);
        CameraViewportTransform transform = CameraViewportTransform.fitCenter(
                frame.getWidth(), frame.getHeight(), root.getWidth(), root.getHeight());
        canvas.drawBitmap(frame, null, transform.map(new RectF(0, 0, frame.getWidth(), frame.getHeight())), null);
        View preview = ((android.view.ViewGroup) root).getChildAt(0);
        preview.setVisibility(View.INVISIBLE);
        root.draw(canvas);
        preview.setVisibility(View.VISIBLE);
        target.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(target)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("host timed out");
            Thread.sleep(20);
        }
    }
}
