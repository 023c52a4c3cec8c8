/*
 * Decides which overlay layers are drawn for a display mode. normalize maps any unrecognised mode
 * to technical. In every mode except tap_focus all layers are drawn, while tap_focus draws only
 * the selected track's object and the pose of the selected person, and never segmentation.
 */
package com.solmeno.questvision;

/** Keeps operator attention tied to the object acquired by a tap. */
final class DetectionDisplayPolicy {
    static final String TECHNICAL = "technical";
    static final String TAP_FOCUS = "tap_focus";
    static final String MINIMAL = "minimal";
    static final String AUDIT = "audit";

    private DetectionDisplayPolicy() {}

    static String normalize(String requested) {
        // Null, unknown or misspelled modes all fall back to TECHNICAL, so callers can store raw
        // preference values.
        if (TAP_FOCUS.equals(requested) || MINIMAL.equals(requested) || AUDIT.equals(requested)) return requested;
        return TECHNICAL;
    }

    static boolean drawsObject(String mode, int itemTrackId, int selectedTrackId) {
        // && binds tighter than ||, so in tap focus an item is drawn only if it is tracked and
        // matches the selection; untracked items with id -1 are never drawn, even when the
        // selected id is also -1.
        return !TAP_FOCUS.equals(mode) || itemTrackId >= 0 && itemTrackId == selectedTrackId;
    }

    static boolean drawsPose(String mode, boolean selectedPersonMatchesPose) {
        return !TAP_FOCUS.equals(mode) || selectedPersonMatchesPose;
    }

    static boolean drawsSegmentation(String mode) {
        return !TAP_FOCUS.equals(mode);
    }
}
