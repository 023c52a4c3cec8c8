/*
 * Keeps one persistent scale factor that corrects metric size estimates, learned from an object
 * whose real width is known. calibrate multiplies the stored factor by known over estimated width
 * and saves it with the reference label and a timestamp. apply passes the factor to a profile only
 * once a calibration has been saved, and summary reports it for display.
 */
package com.solmeno.questvision;

import android.content.SharedPreferences;

import java.util.Locale;

public final class MetricScaleCalibrator {
    private static final String KEY_FACTOR = "metric_scale_factor";
    private static final String KEY_LABEL = "metric_scale_label";
    private static final String KEY_TIME = "metric_scale_verified_at";
    private final SharedPreferences preferences;

    public MetricScaleCalibrator(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void calibrate(String label, float estimatedWidthM, float knownWidthM) {
        if (!Float.isFinite(estimatedWidthM) || estimatedWidthM <= 0f
                || !Float.isFinite(knownWidthM) || knownWidthM <= 0f) {
            throw new IllegalArgumentException("Reference widths must be positive and finite");
        }
        float current = preferences.getFloat(KEY_FACTOR, 1f);
        // Compounds with any earlier factor: stored 1.0, estimate 0.40 m and known 0.50 m give
        // 1.25; a later run estimating 0.55 for 0.50 gives about 1.136.
        float correction = current * knownWidthM / estimatedWidthM;
        // An out-of-range result throws before anything is written, so the previous factor stays
        // in place.
        if (correction < 0.20f || correction > 5f) {
            throw new IllegalArgumentException("Scale correction outside safe 0.20x-5.00x range");
        }
        preferences.edit()
                .putFloat(KEY_FACTOR, correction)
                .putString(KEY_LABEL, label == null ? "reference" : label)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply();
    }

    public VisualObjectProfile apply(VisualObjectProfile profile) {
        // Without a saved calibration the profile is returned unchanged rather than rescaled by 1.
        if (!preferences.contains(KEY_FACTOR)) return profile;
        return profile.withMetricScale(preferences.getFloat(KEY_FACTOR, 1f),
                preferences.getString(KEY_LABEL, "reference"),
                preferences.getLong(KEY_TIME, 0L));
    }

    public String summary() {
        if (!preferences.contains(KEY_FACTOR)) return "belum dikalibrasi";
        return String.format(Locale.US, "%.3fx dari %s", preferences.getFloat(KEY_FACTOR, 1f),
                preferences.getString(KEY_LABEL, "reference"));
    }
}
