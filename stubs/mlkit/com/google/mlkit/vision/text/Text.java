// Stand-in for Google ML Kit text recognition (its on-device engine cannot run here); see README.
package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's recognized Text: the whole text that the OCR engine read.
 */
public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
