/*
 * Stores user corrections to detector labels in SharedPreferences and looks them up again, keyed
 * by the normalized detected label plus a coarse geometry bucket of the box within the view.
 * record writes the trimmed, lower-cased correction, and recall reads it back under the same key.
 * Both paths build the key through key, so a correction applies to any later detection with the
 * same label, shape, size class and vertical band, not only to the exact box.
 */
package com.solmeno.questvision;

import android.content.SharedPreferences;
import android.graphics.RectF;

import java.util.Locale;

final class LocalLabelMemory {
    private final SharedPreferences preferences;

    LocalLabelMemory(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns "" rather than null when no correction matches, so callers test for emptiness.
     */
    String recall(String detectedLabel, RectF box, int viewWidth, int viewHeight) {
        return preferences.getString("label_memory_" + key(detectedLabel, box, viewWidth, viewHeight), "");
    }

    void record(String detectedLabel, String correctedLabel, RectF box, int viewWidth, int viewHeight) {
        // Null or blank corrections are ignored, which leaves any earlier entry for the key
        // untouched.
        if (correctedLabel == null || correctedLabel.trim().isEmpty()) {
            return;
        }
        preferences.edit().putString("label_memory_" + key(detectedLabel, box, viewWidth, viewHeight),
                correctedLabel.trim().toLowerCase(Locale.US)).apply();
    }

    private static String key(String detectedLabel, RectF box, int viewWidth, int viewHeight) {
        // A null label uses "object", and runs of non-alphanumeric characters collapse to one
        // underscore, so "Dining Table" becomes "dining_table".
        String label = detectedLabel == null ? "object" : detectedLabel.toLowerCase(Locale.US);
        label = label.replaceAll("[^a-z0-9]+", "_");
        return label + "_" + geometryBucket(box, viewWidth, viewHeight);
    }

    static String geometryBucket(RectF box, int viewWidth, int viewHeight) {
        // A null box counts as a 1x1 box centered vertically, and sides below 1 are raised to 1 so
        // the ratio never divides by zero.
        float width = Math.max(1f, box == null ? 1f : box.width());
        float height = Math.max(1f, box == null ? 1f : box.height());
        float centerY = box == null ? viewHeight * 0.5f : box.centerY();
        return geometryBucket(width, height, centerY, viewWidth, viewHeight);
    }

    static String geometryBucket(float width, float height, float centerY, int viewWidth, int viewHeight) {
        width = Math.max(1f, width);
        height = Math.max(1f, height);
        // Example: a 300x100 box with center y 800 in a 1000x1000 view gives ratio 3.0 (wide, from
        // 1.45 up), area 0.03 (small, under 0.04) and vertical 0.8 (lower, above 0.68), so the
        // bucket is "wide_small_lower".
        float ratio = width / height;
        float area = (width * height) / ((float) Math.max(1, viewWidth) * Math.max(1, viewHeight));
        float verticalCenter = centerY / Math.max(1f, viewHeight);
        String shape = ratio >= 1.45f ? "wide" : ratio <= 0.75f ? "tall" : "square";
        String size = area < 0.04f ? "small" : area < 0.18f ? "medium" : "large";
        String vertical = verticalCenter < 0.40f ? "upper" : verticalCenter > 0.68f ? "lower" : "middle";
        return shape + "_" + size + "_" + vertical;
    }
}
