// Stand-in for Google ML Kit text recognition (its on-device engine cannot run here); see README.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * Stand-in for ML Kit's TextRecognition entry point: hands out a recognizer backed by tesseract.
 */
public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.getLanguages());
    }
}
