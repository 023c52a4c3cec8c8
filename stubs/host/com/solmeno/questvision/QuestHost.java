/*
 * The host's part for the start (stubs/host, see README): the headset and its camera cannot run
 * here, so this launcher starts MlKitEngineActivity under Robolectric with the camera permission
 * granted and a back camera registered, plays the camera by handing each decoded image to the
 * activity's frame entry (the method the Camera2 path calls), waits for the frame to be drawn,
 * prints the status line and the overlay's labels, and saves a PNG of the window per frame.
 * Options play a user's later actions through the same controls: --enroll CODE (Database KIM
 * against the KIM stand-in on https://localhost), --ask QUESTION (selects the first item and asks
 * KIM AI in the panel), --system (Cek Sistem) and --update (Update, then the offered install).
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
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class QuestHost {
    public static void main(String[] args) {
        java.util.List<String> images = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--enroll") || args[i].equals("--ask")) System.setProperty("questhost" + args[i], args[++i]);
            else if (args[i].startsWith("--")) System.setProperty("questhost" + args[i], "true");
            else images.add(args[i]);
        }
        System.setProperty("questhost.images", String.join(File.pathSeparator, images));
        org.junit.runner.Result result = JUnitCore.runClasses(QuestHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5157a7e0host0001");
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
        for (String path : System.getProperty("questhost.images").split(File.pathSeparator)) {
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
        View root = activity.getWindow().getDecorView();
        String code = System.getProperty("questhost--enroll");
        if (code != null) {
            click(root, "Database KIM");
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(0)).setText("https://localhost");
            ((EditText) form.getChildAt(1)).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> activity.statusView.getText().toString().matches("(Terhubung|Enrollment gagal).*"));
            System.out.println("Database KIM: " + activity.statusView.getText());
        }
        String question = System.getProperty("questhost--ask");
        if (question != null) {
            if (!activity.lastItems.isEmpty()) {
                RectF box = CameraViewportTransform.fitCenter(activity.lastFrame.getWidth(), activity.lastFrame.getHeight(),
                        activity.overlay.getWidth(), activity.overlay.getHeight()).map(activity.lastItems.get(0).box);
                activity.selectAt(box.centerX(), box.centerY());
            }
            EditText input = find(root, EditText.class);
            input.setText(question);
            click(root, "Kirim");
            // The panel ignores an empty question, so no "Anda: " line may be shown; its
            // transcript then still starts with "KIM: ".
            TextView asked = find(root, TextView.class, "Anda: ");
            TextView transcript = asked != null ? asked : find(root, TextView.class, "KIM: ");
            waitFor(() -> !transcript.getText().toString().endsWith("berpikir…"));
            System.out.println("KIM AI:\n" + transcript.getText());
        }
        if (Boolean.getBoolean("questhost--system")) {
            ShadowAlertDialog.reset();
            click(root, "Cek Sistem");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            System.out.println("Cek Sistem:\n" + find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(),
                    TextView.class, "").getText());
        }
        if (Boolean.getBoolean("questhost--update")) {
            click(root, "Update");
            waitFor(() -> !activity.statusView.getText().toString().startsWith("Memeriksa"));
            System.out.println("Update: " + activity.statusView.getText());
            if (find(root, android.widget.Button.class, "Pasang update") != null) {
                click(root, "Pasang update");
                waitFor(() -> !activity.statusView.getText().toString().startsWith("Mengunduh"));
                System.out.println("Update: " + activity.statusView.getText());
            }
        }
        controller.pause().stop().destroy();
    }

    private static void click(View root, String caption) {
        find(root, android.widget.Button.class, caption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first view of the type whose text starts with the prefix (any text when null). */
    static <T extends View> T find(View view, Class<T> type, String prefix) {
        if (type.isInstance(view) && (prefix == null
                || ((TextView) view).getText().toString().startsWith(prefix))) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
            if (found != null) return found;
        }
        return null;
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
