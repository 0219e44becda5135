/*
 * Stand-in for com.google.android.gms.vision.text.TextRecognizer (Mobile Vision, Google-only; runs only
 * on a device). detect() hands the frame's bitmap on to Debian's tesseract (standin.vision.OcrEngine)
 * and gives its blocks keyed by their order. A failed tesseract run gives no blocks, as a recogniser
 * that finds no text does.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.List;

import standin.vision.GrayImages;
import standin.vision.OcrEngine;

public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        Bitmap bmp = frame.getBitmap();
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        SparseArray<TextBlock> blocks = new SparseArray<>();
        try {
            List<OcrEngine.Block> found = OcrEngine.read(GrayImages.upright(GrayImages.fromArgb(argb), bmp.getWidth(), bmp.getHeight(), 0));
            for (int i = 0; i < found.size(); i++) {
                blocks.put(i, new TextBlock(found.get(i)));
            }
        } catch (Exception e) {
            Log.w("TextRecognizer", "tesseract failed: " + e);
        }
        return blocks;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
