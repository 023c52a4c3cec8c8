package com.solmeno.questvision;

/** Pure time-decay helper for object-detector confidence.
 *
 * The default half-life is seven days, so aging halves the confidence each
 * period. Inputs are not modified; the decayed value is returned. */
public final class InventoryConfidenceDecay {
    public static final long DEFAULT_HALF_LIFE_MS = 7L * 24L * 60L * 60L * 1000L;

    private InventoryConfidenceDecay() {}

    public static float effective(float observedConfidence, long observedAtMs,
            long nowMs) {
        return effective(observedConfidence, observedAtMs, nowMs,
                DEFAULT_HALF_LIFE_MS);
    }

    static float effective(float observedConfidence, long observedAtMs,
            long nowMs, long halfLifeMs) {
        float base = Math.max(0f, Math.min(1f, observedConfidence));
        // No decay for a missing timestamp, a clock that runs backward or a non-positive
        // half-life; the clamped confidence comes back unchanged.
        if (observedAtMs <= 0L || nowMs <= observedAtMs || halfLifeMs <= 0L) return base;
        double elapsedHalfLives = (double) (nowMs - observedAtMs) / halfLifeMs;
        // Example: 0.8 seen 14 days ago with the default half-life becomes 0.8 × 0.25 = 0.2.
        double decayed = base * Math.pow(0.5d, elapsedHalfLives);
        return (float) Math.max(0d, Math.min(1d, decayed));
    }
}
