// Stand-in for Google ML Kit text recognition (its on-device engine cannot run here); see README.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device text recognizer, which cannot run here: the bitmap is written as
 * a PNG and read by Debian's tesseract; its text, or its failure, completes the task.
 */
public class TextRecognizer {
    private static final Executor executor = Executors.newCachedThreadPool();
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(final InputImage image) {
        return Tasks.call(executor, new Callable<Text>() {
            @Override
            public Text call() throws Exception {
                return new Text(recognize(image.getBitmapInternal()));
            }
        });
    }

    private String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            FileOutputStream out = new FileOutputStream(png);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", languages, "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) text.write(buf, 0, n);
            if (p.waitFor() != 0) throw new IOException("tesseract exit " + p.exitValue());
            return text.toString(StandardCharsets.UTF_8.name()).trim();
        } finally {
            png.delete();
        }
    }
}
