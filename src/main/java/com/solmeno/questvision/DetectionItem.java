/*
 * Holds one immutable detection: raw and display labels, score, box, track id, distance, OCR flag
 * and associated text. The shorter constructors fill in defaults of track id -1, NaN distance, not
 * OCR and empty text. The with-methods return copies that change only the tracking fields or the
 * text, so holders of the old instance see no change.
 */
package com.solmeno.questvision;

import android.graphics.RectF;

public final class DetectionItem {
    public final String rawLabel;
    public final String displayLabel;
    public final float score;
    public final RectF box;
    public final int trackId;
    public final float distanceMeters;
    public final boolean ocrText;
    public final String associatedText;

    public DetectionItem(String rawLabel, String displayLabel, float score, RectF box) {
        // Track id -1 marks an untracked item, which tap-focus mode never draws, and NaN marks an
        // unknown distance.
        this(rawLabel, displayLabel, score, box, -1, Float.NaN, false, "");
    }

    public DetectionItem(String rawLabel, String displayLabel, float score, RectF box,
                  int trackId, float distanceMeters, boolean ocrText) {
        this(rawLabel, displayLabel, score, box, trackId, distanceMeters, ocrText, "");
    }

    public DetectionItem(String rawLabel, String displayLabel, float score, RectF box,
                  int trackId, float distanceMeters, boolean ocrText, String associatedText) {
        this.rawLabel = rawLabel;
        this.displayLabel = displayLabel;
        this.score = score;
        // Copies the box, so later changes to the caller's RectF do not move this detection.
        this.box = new RectF(box);
        this.trackId = trackId;
        this.distanceMeters = distanceMeters;
        this.ocrText = ocrText;
        // Null text is stored as "", so readers never need a null check.
        this.associatedText = associatedText == null ? "" : associatedText;
    }

    public DetectionItem withTracking(int trackId, RectF trackedBox, float trackedScore) {
        // Replaces the score and box with the tracker's values and carries over the labels,
        // distance, OCR flag and text; the constructor copies trackedBox.
        return new DetectionItem(rawLabel, displayLabel, trackedScore, trackedBox,
                trackId, distanceMeters, ocrText, associatedText);
    }

    public DetectionItem withAssociatedText(String text) {
        return new DetectionItem(rawLabel, displayLabel, score, box,
                trackId, distanceMeters, ocrText, text);
    }
}
