/*
 * Stand-in for ML Kit's Latin-script recognizer options; the stand-in recognizer has no settings.
 */
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
