/*
 * Decides from each frame's mean luma whether low-light enhancement should run, and brightens
 * frames while it does. Under AUTO, observe applies hysteresis to switch it on or off; ON and OFF
 * force the result. The outcome is published as an immutable Decision in the volatile latest,
 * which other calls read to scale detector confidence, pick an exposure compensation index and
 * enhance pixels. Enhancement stretches luma between percentiles, applies a gamma curve and a
 * per-pixel gain, and blends with the previous raw frame held as shared state. That frame is
 * cleared whenever enhancement turns inactive or the mode becomes OFF.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;
import android.util.Range;

import java.util.Arrays;
import java.util.Locale;

/**
 * Adaptive low-light assistant.
 */
final class NightAssistController {
    enum Mode {
        AUTO, ON, OFF;

        /**
         * Cycles AUTO to ON to OFF and back to AUTO.
         */
        Mode next() {
            if (this == AUTO) return ON;
            if (this == ON) return OFF;
            return AUTO;
        }

        /**
         * Null or unknown text falls back to AUTO, so a bad stored value never throws; matching
         * ignores case and surrounding spaces.
         */
        static Mode parse(String raw) {
            if (raw == null) return AUTO;
            try {
                return Mode.valueOf(raw.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
                return AUTO;
            }
        }
    }

    /**
     * All fields are final and the object is swapped whole into the volatile latest, so a reader
     * sees one consistent set of values.
     */
    static final class Decision {
        final Mode mode;
        final boolean active;
        final boolean critical;
        final float meanLuma;
        final float confidenceScale;
        final int suggestedExposureSteps;
        final String reason;

        Decision(Mode mode, boolean active, boolean critical, float meanLuma, float confidenceScale,
                 int suggestedExposureSteps, String reason) {
            this.mode = mode;
            this.active = active;
            this.critical = critical;
            this.meanLuma = meanLuma;
            this.confidenceScale = confidenceScale;
            this.suggestedExposureSteps = suggestedExposureSteps;
            this.reason = reason;
        }

        /**
         * Two decisions that differ only in luma, confidence or reason give equal signatures.
         */
        String signature() {
            return mode.name() + ":" + active + ":" + suggestedExposureSteps;
        }
    }

    private static final float AUTO_ENTER_LUMA = 58f;
    private static final float AUTO_EXIT_LUMA = 78f;
    private static final int ENTER_FRAMES = 2;
    private static final int EXIT_FRAMES = 4;
    /**
     * 262,144 pixels, for example 512x512; larger frames are still enhanced but get no temporal
     * blending.
     */
    private static final int MAX_TEMPORAL_PIXELS = 256 * 1024;

    private volatile Mode mode;
    private volatile Decision latest;

    /**
     * Counts of consecutive dark and bright frames for AUTO hysteresis; any frame that breaks a
     * streak resets its counter.
     */
    private int darkFrames;
    private int brightFrames;
    private int previousWidth;
    private int previousHeight;
    private int[] previousRawPixels;

    NightAssistController(Mode initialMode) {
        this.mode = initialMode == null ? Mode.AUTO : initialMode;
        // Starts inactive at luma 255 even for ON, which turns active only on setMode or the first
        // observe.
        this.latest = inactiveDecision(this.mode, 255f);
    }

    /**
     * Switching to AUTO keeps the current latest until the next observe, while the reset counters
     * restart hysteresis from zero.
     */
    synchronized void setMode(Mode next) {
        mode = next == null ? Mode.AUTO : next;
        darkFrames = 0;
        brightFrames = 0;
        if (mode == Mode.OFF) {
            latest = inactiveDecision(mode, latest.meanLuma);
            clearTemporalHistory();
        } else if (mode == Mode.ON) {
            latest = decision(mode, true, latest.meanLuma);
        }
    }

    Mode mode() {
        return mode;
    }

    Decision latest() {
        return latest;
    }

    /**
     * In AUTO, luma 50 on two frames makes darkFrames 2 and activates on the second. Luma 65 with
     * dynamic range 10 also counts as dark, since it is at most 68 and the range is under 13. Luma
     * 70 counts as neither, so both counters reset and the state holds.
     */
    synchronized Decision observe(float meanLuma, float dynamicRange) {
        meanLuma = clamp(meanLuma, 0f, 255f);
        Mode activeMode = mode;
        if (activeMode == Mode.OFF) {
            latest = inactiveDecision(activeMode, meanLuma);
            return latest;
        }
        if (activeMode == Mode.ON) {
            latest = decision(activeMode, true, meanLuma);
            return latest;
        }
        boolean wasActive = latest.active;
        boolean looksDark = meanLuma <= AUTO_ENTER_LUMA
                || (meanLuma <= AUTO_ENTER_LUMA + 10f && dynamicRange < 13f);
        boolean looksBright = meanLuma >= AUTO_EXIT_LUMA;
        darkFrames = looksDark ? darkFrames + 1 : 0;
        brightFrames = looksBright ? brightFrames + 1 : 0;
        boolean active = wasActive;
        if (!wasActive && darkFrames >= ENTER_FRAMES) active = true;
        if (wasActive && brightFrames >= EXIT_FRAMES) active = false;
        latest = active ? decision(activeMode, true, meanLuma) : inactiveDecision(activeMode, meanLuma);
        // Dropping history keeps a later re-activation from blending with a stale frame.
        if (!active) clearTemporalHistory();
        return latest;
    }

    /**
     * For example, base 0.9 at the critical scale 0.72 gives 0.648; when inactive the scale is
     * 1.0, so only clamping to [0, 1] applies.
     */
    float adjustConfidence(float baseConfidence) {
        Decision snapshot = latest;
        return clamp(baseConfidence * snapshot.confidenceScale, 0f, 1f);
    }

    /**
     * With range [-12, 12] and 3 steps: round(12 * 0.62) is 7, max(3, 7) is 7, and clamping leaves
     * 7. If the upper bound is 0 or below, the result is clamped down to that bound.
     */
    int resolveExposureIndex(Range<Integer> range) {
        if (range == null || !latest.active) return 0;
        int upper = Math.max(0, range.getUpper());
        float strength = latest.suggestedExposureSteps >= 4 ? 0.80f
                : latest.suggestedExposureSteps == 3 ? 0.62f
                : latest.suggestedExposureSteps == 2 ? 0.45f : 0.28f;
        int target = Math.round(upper * strength);
        target = Math.max(latest.suggestedExposureSteps, target);
        return Math.max(range.getLower(), Math.min(range.getUpper(), target));
    }

    /**
     * Returns false without touching the bitmap when it is null, recycled or enhancement is
     * inactive; setPixels needs a mutable bitmap.
     */
    synchronized boolean enhanceBitmapInPlace(Bitmap bitmap) {
        Decision decision = latest;
        if (bitmap == null || !decision.active || bitmap.isRecycled()) return false;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        enhancePixelsInPlace(pixels, width, height, decision);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    synchronized void enhancePixelsInPlace(int[] pixels, int width, int height) {
        enhancePixelsInPlace(pixels, width, height, latest);
    }

    private void enhancePixelsInPlace(int[] pixels, int width, int height, Decision decision) {
        if (!decision.active || pixels == null || pixels.length < width * height || width <= 0 || height <= 0) return;
        int count = width * height;
        // The raw copy is taken before boosting, so the next frame blends against unprocessed
        // pixels, not enhanced output.
        int[] currentRaw = count <= MAX_TEMPORAL_PIXELS ? Arrays.copyOf(pixels, count) : null;
        boolean canDenoise = currentRaw != null && previousRawPixels != null
                && previousWidth == width && previousHeight == height && previousRawPixels.length == count;

        int[] histogram = new int[256];
        for (int i = 0; i < count; i++) histogram[luma(pixels[i])]++;
        // The 2nd and 98.5th luma percentiles act as black and white points.
        int low = percentile(histogram, count, 0.02f);
        int high = percentile(histogram, count, 0.985f);
        // Keep the black point low and the white point at least 96.
        low = Math.min(8, low);
        high = Math.max(96, high);

        // A smaller gamma lifts shadows harder.
        float gamma = decision.critical ? 0.56f : decision.meanLuma < 40f ? 0.64f : 0.74f;
        // A span of at least 48 stops flat histograms from being stretched to extreme contrast.
        float range = Math.max(48f, high - low);
        for (int i = 0; i < count; i++) {
            int pixel = pixels[i];
            // Only pixels whose luma moved by 18 or less are blended 22% toward the previous
            // frame, so moving edges are not smeared.
            if (canDenoise && Math.abs(luma(pixel) - luma(previousRawPixels[i])) <= 18) {
                pixel = blend(pixel, previousRawPixels[i], 0.22f);
            }
            int a = pixel >>> 24 & 0xFF;
            int r = pixel >>> 16 & 0xFF;
            int g = pixel >>> 8 & 0xFF;
            int b = pixel & 0xFF;
            // A floor of 1 keeps the gain division finite for black pixels.
            float inputLuma = Math.max(1f, luma(pixel));
            float normalized = clamp((inputLuma - low) / range, 0f, 1f);
            // For example, with low 8, high 96 and input 30, normalized is 0.25 and 0.25^0.74
            // times 255 is about 91. The gain of about 3.04 is capped to 2.45 when not critical.
            float boostedLuma = (float) Math.pow(normalized, gamma) * 255f;
            // Gain is at least 1, so no pixel is darkened; equal scaling of R, G and B keeps the
            // hue.
            float gain = Math.min(decision.critical ? 3.10f : 2.45f, Math.max(1f, boostedLuma / inputLuma));
            r = clamp255(Math.round(r * gain));
            g = clamp255(Math.round(g * gain));
            b = clamp255(Math.round(b * gain));
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        // An oversized frame clears history so that a later frame never blends with an older one.
        if (currentRaw != null) {
            previousRawPixels = currentRaw;
            previousWidth = width;
            previousHeight = height;
        } else {
            clearTemporalHistory();
        }
    }

    synchronized void clearTemporalHistory() {
        previousRawPixels = null;
        previousWidth = 0;
        previousHeight = 0;
    }

    private static Decision decision(Mode mode, boolean active, float meanLuma) {
        boolean critical = meanLuma < 25f;
        // 4 steps below luma 20, 3 below 36, 2 below 58, otherwise 1.
        int steps = meanLuma < 20f ? 4 : meanLuma < 36f ? 3 : meanLuma < AUTO_ENTER_LUMA ? 2 : 1;
        float confidence = critical ? 0.72f : meanLuma < 40f ? 0.82f : 0.90f;
        String reason = critical ? "sangat gelap" : "cahaya rendah";
        return new Decision(mode, active, critical, meanLuma, confidence, steps, reason);
    }

    private static Decision inactiveDecision(Mode mode, float meanLuma) {
        return new Decision(mode, false, false, meanLuma, 1.0f, 0,
                mode == Mode.OFF ? "dimatikan pengguna" : "cahaya cukup");
    }

    private static int percentile(int[] histogram, int total, float percentile) {
        // For 1000 pixels at 0.02, the target is 20; the minimum of 1 makes tiny totals return the
        // first non-empty bin.
        int target = Math.max(1, Math.round(total * percentile));
        int seen = 0;
        for (int i = 0; i < histogram.length; i++) {
            seen += histogram[i];
            if (seen >= target) return i;
        }
        return 255;
    }

    private static int blend(int a, int b, float bWeight) {
        float aWeight = 1f - bWeight;
        int r = Math.round((a >>> 16 & 0xFF) * aWeight + (b >>> 16 & 0xFF) * bWeight);
        int g = Math.round((a >>> 8 & 0xFF) * aWeight + (b >>> 8 & 0xFF) * bWeight);
        int bl = Math.round((a & 0xFF) * aWeight + (b & 0xFF) * bWeight);
        // Alpha is taken from the first pixel only.
        return (a & 0xFF000000) | r << 16 | g << 8 | bl;
    }

    private static int luma(int pixel) {
        int r = pixel >>> 16 & 0xFF;
        int g = pixel >>> 8 & 0xFF;
        int b = pixel & 0xFF;
        // The weights sum to 256, so the shift divides them back out and white maps to exactly
        // 255.
        return (54 * r + 183 * g + 19 * b) >> 8;
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
