/* Stand-in for ML Kit's ImageLabel (stubs/mlkit, see README): a label text and its confidence. */
package com.google.mlkit.vision.label;

public final class ImageLabel {
    private final String text;
    private final float confidence;

    public ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
