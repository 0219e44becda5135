/*
 * Finds the document in a camera frame with the document-detection model (detect_doc_v7.tflite in
 * the assets, run through imageprocessing.detection.DetectorFactory) and rates what it found.
 * detect scales the frame to the model's square input, takes the detection with the highest score
 * (a frame holds one document; scores under MIN_CONFIDENCE count as nothing found) and gives it as
 * a DetectionResult: its box in frame pixels, the model's score, the size ratio of its longer side
 * to the longer side of the guide box it should fill, and the focus score of the frame inside the
 * box (the variance of the Laplacian of its gray values: blurred images score low). One instance
 * must not be used from two threads at once, as the model reuses its buffers.
 */
package com.fenmevia.docdetect.detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.fenmevia.imageprocessing.detection.DetectorFactory;
import com.fenmevia.imageprocessing.detection.TextDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Detector {

    private static final String MODEL_FILE = "detect_doc_v7.tflite";
    private static final String LABEL_FILE = "file:///android_asset/export_dict_doc.txt";
    private static final int INPUT_SIZE = 300;
    private static final float MIN_CONFIDENCE = 0.3f;

    private final TextDetector model;

    public Detector(AssetManager assets) throws IOException {
        model = DetectorFactory.create(assets, MODEL_FILE, LABEL_FILE, INPUT_SIZE, true);
    }

    /**
     * @param guide the box the document should fill, in frame pixels; without one the size ratio
     *              is 1
     * @return the document found, or an empty list
     */
    public List<DetectionResult> detect(Bitmap frame, RectF guide) {
        Bitmap input = Bitmap.createScaledBitmap(frame, INPUT_SIZE, INPUT_SIZE, true);
        List<TextDetector.Detection> detections = model.recognize(input);

        TextDetector.Detection best = null;
        for (TextDetector.Detection detection : detections) {
            if (detection.getConfidence() >= MIN_CONFIDENCE
                    && (best == null || detection.getConfidence() > best.getConfidence())) {
                best = detection;
            }
        }

        List<DetectionResult> results = new ArrayList<>();
        if (best == null) {
            return results;
        }

        float scaleX = frame.getWidth() / (float) INPUT_SIZE;
        float scaleY = frame.getHeight() / (float) INPUT_SIZE;
        RectF box = best.getLocation();
        RectF location = new RectF(box.left * scaleX, box.top * scaleY, box.right * scaleX, box.bottom * scaleY);

        float sizeRatio = 1f;
        if (guide != null && longSide(guide) > 0) {
            sizeRatio = longSide(location) / longSide(guide);
        }

        results.add(new DetectionResult(location, best.getConfidence(), sizeRatio, focusScore(frame, location)));
        return results;
    }

    private static float longSide(RectF rect) {
        return Math.max(rect.width(), rect.height());
    }

    /** Variance of the 4-neighbour Laplacian of the gray values inside the box (clipped to the frame). */
    static float focusScore(Bitmap frame, RectF box) {
        int left = Math.max(0, (int) box.left);
        int top = Math.max(0, (int) box.top);
        int right = Math.min(frame.getWidth(), (int) box.right);
        int bottom = Math.min(frame.getHeight(), (int) box.bottom);
        int width = right - left;
        int height = bottom - top;
        if (width < 3 || height < 3) {
            return 0f;
        }

        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, left, top, width, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
        }

        double sum = 0;
        double sumSquares = 0;
        int count = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                int laplacian = 4 * gray[i] - gray[i - 1] - gray[i + 1] - gray[i - width] - gray[i + width];
                sum += laplacian;
                sumSquares += (double) laplacian * laplacian;
                count++;
            }
        }
        double mean = sum / count;
        return (float) (sumSquares / count - mean * mean);
    }

    /** A document found in a frame. */
    public static class DetectionResult {

        private final RectF location;
        private final Float confidence;
        private final Float sizeRatio;
        private final Float qualityScore;

        public DetectionResult(RectF location, Float confidence, Float sizeRatio, Float qualityScore) {
            this.location = location;
            this.confidence = confidence;
            this.sizeRatio = sizeRatio;
            this.qualityScore = qualityScore;
        }

        /** The document's box in frame pixels; a copy, so callers may change it. */
        public RectF getLocation() {
            return new RectF(location);
        }

        /** The model's score, 0..1. */
        public Float getConfidence() {
            return confidence;
        }

        /** The box's longer side over the guide's: 0.8 to 1.05 fills the guide. */
        public Float getSizeRatio() {
            return sizeRatio;
        }

        /** The focus score of the box: over 250 usable, over the laplace focus threshold (700) sharp. */
        public Float getQualityScore() {
            return qualityScore;
        }

        @Override
        public String toString() {
            return String.format("%s (%.1f%%) size %.2f focus %.0f", location, confidence * 100f, sizeRatio, qualityScore);
        }
    }
}
