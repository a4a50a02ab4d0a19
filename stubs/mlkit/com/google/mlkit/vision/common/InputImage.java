// Stand-in for Google ML Kit text recognition (its on-device engine cannot run here); see README.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in for ML Kit's InputImage (the on-device engine cannot run here): holds the bitmap that
 * the text recognizer stand-in reads.
 */
public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The rotation is not read: the stand-in's engine takes the bitmap as it stands. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
