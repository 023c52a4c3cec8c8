/* Stand-in for ML Kit's ImageLabeling entry point (stubs/mlkit, see README). */
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

public final class ImageLabeling {
    private ImageLabeling() {}

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        // The options argument is ignored here. ML Kit's labeler applies it.
        return new ImageLabeler();
    }
}
