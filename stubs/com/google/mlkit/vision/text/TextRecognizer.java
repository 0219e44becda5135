/*
 * Stand-in for com.google.mlkit.vision.text.TextRecognizer (ML Kit). process() runs Debian's tesseract
 * (standin.vision.OcrEngine) on the upright image on a background thread and completes a real
 * play-services Task with the Text built from tesseract's blocks, lines and words.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Callable;

import standin.vision.Background;
import standin.vision.OcrEngine;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(final InputImage image) {
        return Background.run(new Callable<Text>() {
            @Override
            public Text call() throws Exception {
                return new Text(OcrEngine.read(image.uprightGray()));
            }
        });
    }

    public void close() {
    }
}
