/* Stand-in for ML Kit's Latin text recognizer options (stubs/mlkit, see README). */
package com.google.mlkit.vision.text.latin;

/**
 * Only the default options exist here; ML Kit also offers a Builder.
 */
public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
