// Stand-in for Google ML Kit text recognition (its on-device engine cannot run here); see README.
package com.google.mlkit.vision.text.chinese;

/**
 * Stand-in for ML Kit's Chinese recognizer options: Chinese (simplified) with Latin script, as
 * tesseract's language list.
 */
public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public String getLanguages() {
        return "chi_sim+eng";
    }

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
