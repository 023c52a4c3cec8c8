/*
 * Keeps an append-only log of reviewed detections in app-private files. record optionally writes a
 * JPEG into the images folder and then appends one JSON object per line to annotations.jsonl, and
 * each row's relative image path links it to its frame. rowCount and imageCount read those files
 * back separately, so the two counts can differ. writeZip bundles the log, every .jpg and a
 * derived class list into one archive. All public methods lock on the instance, so a write and an
 * export on one store never interleave.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Stores user-reviewed detections as local JSON Lines plus optionally saved
 * JPEG frames. Everything remains in app-private storage until the operator
 * explicitly exports it.
 */
public final class FeedbackDatasetStore {
    private final File root;
    private final File images;
    private final File annotations;

    public FeedbackDatasetStore(Context context) {
        root = new File(context.getFilesDir(), "vision_training");
        images = new File(root, "images");
        annotations = new File(root, "annotations.jsonl");
        // mkdirs also creates the parent folder, so one check covers both folders. The constructor
        // throws when it fails rather than failing later on each write.
        if (!images.exists() && !images.mkdirs()) {
            throw new IllegalStateException("Tidak dapat membuat folder dataset privat");
        }
    }

    public synchronized void record(
            DetectionItem item,
            String action,
            String correctedLabel,
            Bitmap bitmap,
            int frameWidth,
            int frameHeight,
            boolean includeImage) throws IOException {
        long now = System.currentTimeMillis();
        // The id is the millisecond time, a hyphen and the first 8 characters of a random UUID. It
        // names both the JPEG and the row, so the two can be matched.
        String sampleId = now + "-" + UUID.randomUUID().toString().substring(0, 8);
        String imageName = null;
        // A frame is saved only when the caller opts in and a bitmap exists. It is written before
        // the row, so if building or appending the row then fails, the JPEG stays on disk with no
        // row.
        if (includeImage && bitmap != null) {
            imageName = sampleId + ".jpg";
            File image = new File(images, imageName);
            try (FileOutputStream output = new FileOutputStream(image)) {
                // A false return from compress becomes an IOException, so no row is written for
                // that frame.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                    throw new IOException("Gagal mengompres contoh training");
                }
            }
        }

        JSONObject row = new JSONObject();
        try {
            row.put("schema", 1);
            row.put("sample_id", sampleId);
            // The clock is read again here, so captured_at_ms can be slightly later than the time
            // prefix in sample_id.
            row.put("captured_at_ms", System.currentTimeMillis());
            row.put("source_id", "phone_camera");
            row.put("action", action);
            row.put("predicted_label", item.rawLabel);
            // A missing correction is stored as JSON null rather than left out, so every row has
            // the same keys.
            row.put("corrected_label", correctedLabel == null ? JSONObject.NULL : correctedLabel);
            row.put("score", item.score);
            row.put("track_id", item.trackId);
            row.put("frame_width", frameWidth);
            row.put("frame_height", frameHeight);
            JSONObject box = new JSONObject();
            // Box edges are stored as fractions of the frame size: left 320 in a 640-wide frame
            // becomes 0.5.
            box.put("left", normalize(item.box.left, frameWidth));
            box.put("top", normalize(item.box.top, frameHeight));
            box.put("right", normalize(item.box.right, frameWidth));
            box.put("bottom", normalize(item.box.bottom, frameHeight));
            row.put("box", box);
            row.put("image", imageName == null ? JSONObject.NULL : "images/" + imageName);
            row.put("raw_frame_saved_by_consent", imageName != null);
        } catch (Exception exception) {
            throw new IOException("Gagal membuat anotasi dataset", exception);
        }

        // The file is opened in append mode and one newline-terminated object is written per call,
        // so earlier rows are never rewritten and each line parses on its own.
        try (FileWriter writer = new FileWriter(annotations, true)) {
            writer.write(row.toString());
            writer.write('\n');
        }
    }

    public synchronized int rowCount() {
        if (!annotations.exists()) return 0;
        int rows = 0;
        // Counts lines, not valid rows. A read error stops the count and returns the lines seen so
        // far.
        try (BufferedReader reader = new BufferedReader(new FileReader(annotations))) {
            while (reader.readLine() != null) rows++;
        } catch (IOException ignored) {
        }
        return rows;
    }

    public synchronized int imageCount() {
        // Counts .jpg files on disk, which can include frames whose row was never appended. A null
        // listing gives 0.
        File[] files = images.listFiles((directory, name) -> name.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    public synchronized void writeZip(OutputStream output) throws IOException {
        // Closing the zip stream at the end of this block also closes the caller's output stream.
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            if (annotations.exists()) addFile(zip, annotations, "annotations.jsonl");
            File[] files = images.listFiles((directory, name) -> name.endsWith(".jpg"));
            if (files != null) {
                for (File file : files) addFile(zip, file, "images/" + file.getName());
            }
            // The labels come from a HashSet, so the line order in classes.txt is not defined and
            // each label appears once.
            Set<String> labels = readLabels();
            StringBuilder classes = new StringBuilder();
            for (String label : labels) classes.append(label).append('\n');
            addText(zip, "classes.txt", classes.toString());
            addText(zip, "README.txt",
                    "KIM Vision private feedback export. Raw frames exist only for rows where " +
                            "raw_frame_saved_by_consent=true. Use export_feedback_to_coco.py before " +
                            "custom model training.\n");
        }
    }

    /**
     * Builds the class names. A row contributes its corrected label, or its predicted label when
     * the action is correct and there is no correction.
     */
    private Set<String> readLabels() {
        Set<String> labels = new HashSet<>();
        if (!annotations.exists()) return labels;
        try (BufferedReader reader = new BufferedReader(new FileReader(annotations))) {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject row = new JSONObject(line);
                String corrected = row.optString("corrected_label", "");
                // The literal text null is skipped along with the empty string, so a row saved
                // with a null correction adds nothing from this field.
                if (!corrected.isEmpty() && !"null".equals(corrected)) labels.add(corrected);
                else if ("correct".equals(row.optString("action"))) {
                    labels.add(row.optString("predicted_label", "object"));
                }
            }
        } catch (Exception ignored) {
        }
        // If a line fails to parse, the scan stops there and the labels read so far are returned.
        return labels;
    }

    private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) >= 0) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
    }

    private static void addText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static double normalize(float value, int size) {
        // A non-positive frame size yields 0 instead of dividing by zero. Otherwise the ratio is
        // clamped to 0..1, so -10 becomes 0 and 700 of 640 becomes 1.
        if (size <= 0) return 0.0;
        return Math.max(0.0, Math.min(1.0, value / size));
    }
}
