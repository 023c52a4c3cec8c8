/* Stand-in for ML Kit's default labeler options (stubs/mlkit, see README). */
package com.google.mlkit.vision.label.defaults;

public final class ImageLabelerOptions {
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();

    private ImageLabelerOptions() {}
}
