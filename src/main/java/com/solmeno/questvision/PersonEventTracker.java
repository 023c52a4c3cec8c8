package com.solmeno.questvision;

/**
 * Converts a stream of detector results into sparse "person entered view" events.
 */
public final class PersonEventTracker {
    private final long clearGapMs;
    private long lastSeenMs = Long.MIN_VALUE;
    private boolean personActive;

    public PersonEventTracker(long clearGapMs) {
        this.clearGapMs = clearGapMs;
    }

    /** Returns true only on the first accepted detection after the scene has been clear. */
    public synchronized boolean update(boolean personSeen, long nowMs) {
        if (personSeen) {
            // The first sighting ever, or a sighting at least clearGapMs after the last one,
            // counts as a new entry. Sightings within the gap only refresh lastSeenMs.
            boolean firstEntry = lastSeenMs == Long.MIN_VALUE
                    || (nowMs - lastSeenMs) >= clearGapMs;
            personActive = true;
            lastSeenMs = nowMs;
            return firstEntry;
        }
        // Clearing needs a non-detection call arriving after the gap has passed.
        if (personActive && (nowMs - lastSeenMs) >= clearGapMs) {
            personActive = false;
        }
        return false;
    }
}
