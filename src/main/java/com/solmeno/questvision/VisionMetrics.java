/*
 * Keeps running counts of analysed frames, boxed objects, inference time, user feedback outcomes
 * and alerts, and keeps them across restarts through SharedPreferences. The constructor loads
 * every counter, and each record call bumps its counters and then writes the whole set back. The
 * record methods and summary are synchronized on the instance, so a summary never sees a
 * half-applied update. summary works out an accuracy over reviewed feedback and a mean inference
 * time, and adds dataset counts supplied by the caller.
 */
package com.solmeno.questvision;

import android.content.SharedPreferences;

import java.util.Locale;

/** Akumulator metrik ringan tanpa label ground-truth eksternal. */
public final class VisionMetrics {
    private final SharedPreferences preferences;
    private long frames;
    private long objects;
    private long totalInferenceMs;
    private long correct;
    private long incorrect;
    private long corrected;
    private long unknown;
    private long missed;
    private long alerts;

    /**
     * Keys that are absent start at zero, so a first run begins with empty counters.
     */
    public VisionMetrics(SharedPreferences preferences) {
        this.preferences = preferences;
        frames = preferences.getLong("metrics_frames", 0);
        objects = preferences.getLong("metrics_objects", 0);
        totalInferenceMs = preferences.getLong("metrics_inference_ms", 0);
        correct = preferences.getLong("metrics_correct", 0);
        incorrect = preferences.getLong("metrics_incorrect", 0);
        corrected = preferences.getLong("metrics_corrected", 0);
        unknown = preferences.getLong("metrics_unknown", 0);
        missed = preferences.getLong("metrics_missed", 0);
        alerts = preferences.getLong("metrics_alerts", 0);
    }

    public synchronized void recordFrame(long inferenceMs, int detections) {
        frames++;
        // Negative inputs add nothing, so the totals never shrink, but the frame is still counted:
        // recordFrame(-5, -2) raises frames by one and leaves objects and time unchanged.
        objects += Math.max(0, detections);
        totalInferenceMs += Math.max(0, inferenceMs);
        persist();
    }

    public synchronized void recordFeedback(String action) {
        // Calling equals on the literal makes a null action harmless; null, like any other
        // unmatched string, falls through to incorrect.
        if ("correct".equals(action)) correct++;
        else if ("corrected".equals(action)) corrected++;
        else if ("unknown".equals(action)) unknown++;
        else if ("missed_manual".equals(action)) missed++;
        else incorrect++;
        persist();
    }

    public synchronized void recordAlert() {
        alerts++;
        persist();
    }

    public synchronized String summary(int datasetRows, int datasetImages) {
        // Unknown and missed entries stay out of the denominator: 6 correct, 2 incorrect and 2
        // corrected give 60.0%. A zero count reports 0 instead of dividing by zero.
        long reviewed = correct + incorrect + corrected;
        double accuracy = reviewed == 0 ? 0.0 : correct * 100.0 / reviewed;
        double averageMs = frames == 0 ? 0.0 : (double) totalInferenceMs / frames;
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US,
                "Frame dianalisis: %d\nObjek terkotak: %d\nRata-rata proses: %.0f ms\n" +
                        "Review pengguna: %d\nBenar tanpa koreksi: %.1f%%\nSalah: %d\nLabel diperbaiki: %d\n" +
                        "Tidak tahu: %d\nObjek terlewat: %d\nAlert/event: %d\n" +
                        "Dataset: %d baris, %d gambar",
                frames, objects, averageMs, reviewed, accuracy, incorrect, corrected,
                unknown, missed, alerts, datasetRows, datasetImages);
    }

    /**
     * Every call rewrites all nine keys with apply, which commits asynchronously; the key strings
     * must match the ones the constructor reads.
     */
    private void persist() {
        preferences.edit()
                .putLong("metrics_frames", frames)
                .putLong("metrics_objects", objects)
                .putLong("metrics_inference_ms", totalInferenceMs)
                .putLong("metrics_correct", correct)
                .putLong("metrics_incorrect", incorrect)
                .putLong("metrics_corrected", corrected)
                .putLong("metrics_unknown", unknown)
                .putLong("metrics_missed", missed)
                .putLong("metrics_alerts", alerts)
                .apply();
    }
}
