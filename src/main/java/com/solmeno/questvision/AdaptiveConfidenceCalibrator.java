/*
 * Blends a detector score with a per-label acceptance rate learned from user feedback, kept as two
 * counters in SharedPreferences. record increments the correct or wrong counter for a label. The
 * instance calibrate reads both counters and passes them to the static calibrate, which does the
 * arithmetic without touching storage. Labels become keys through key, so labels that differ only
 * in case or punctuation share counters.
 */
package com.solmeno.questvision;

import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Small local calibration layer. Repeated user confirmation or rejection updates a
 * smoothed posterior per class and blends it with the detector score.
 */
final class AdaptiveConfidenceCalibrator {
    private final SharedPreferences preferences;

    AdaptiveConfidenceCalibrator(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    float calibrate(String rawLabel, float rawScore) {
        String key = key(rawLabel);
        int correct = preferences.getInt("calibration_" + key + "_correct", 0);
        int wrong = preferences.getInt("calibration_" + key + "_wrong", 0);
        return calibrate(rawScore, correct, wrong);
    }

    void record(String rawLabel, boolean correct) {
        String key = key(rawLabel);
        String field = "calibration_" + key + (correct ? "_correct" : "_wrong");
        preferences.edit().putInt(field, preferences.getInt(field, 0) + 1).apply();
    }

    static float calibrate(float rawScore, int correct, int wrong) {
        int validCorrect = Math.max(0, correct);
        int validWrong = Math.max(0, wrong);
        int total = validCorrect + validWrong;
        if (total == 0) return clamp(rawScore);
        // The posterior adds two pseudo-successes out of four pseudo-trials, so 0 correct and 1
        // wrong gives 2/5 = 0.4 rather than 0; the weight grows by 1/40 per feedback event and
        // caps at 0.55 from 22 events on. Example: raw 0.8 with 10 correct and 0 wrong gives
        // posterior 12/14 ≈ 0.857 and weight 0.25, so the result is 0.75*0.8 + 0.25*0.857 ≈ 0.814.
        float posterior = (validCorrect + 2f) / (total + 4f);
        float weight = Math.min(0.55f, total / 40f);
        return clamp((1f - weight) * rawScore + weight * posterior);
    }

    private static String key(String rawLabel) {
        String source = rawLabel == null ? "unknown" : rawLabel.toLowerCase(Locale.US);
        // Each run of characters outside a-z and 0-9 collapses to one underscore, so "Traffic
        // Light" becomes "traffic_light"; every null label shares the "unknown" bucket.
        return source.replaceAll("[^a-z0-9]+", "_");
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
