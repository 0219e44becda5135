/*
 * Declares a bitmap recognizer that returns a list of detections. Each detection carries a label,
 * a category, a confidence score and a bounding box, and can render itself as a short readable
 * string.
 */
package com.fenmevia.imageprocessing.detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

public interface TextDetector {
    List<Detection> recognize(Bitmap bitmap);
    class Detection {
        private final String label;
        private final String category;
        private final Float confidence;
        private Float offsetX;
        private Float offsetY;
        private RectF location;

        public Detection(String label,String category, Float confidence, RectF location) {
            this.label = label;
            this.category = category;
            this.confidence = confidence;
            this.location = location;
            // Both offsets start at -1.
            this.offsetX=-1f;
            this.offsetY=-1f;



        }

        public Float getConfidence() {
            return this.confidence;
        }

        public RectF getLocation() {
            // Returns a copy, so callers can change the box without altering the detection.
            return new RectF(this.location);
        }


        @Override
        public String toString() {
            String resultString = "";
            if (this.label != null) {
                resultString = resultString + "[" + this.label + "] ";
            }

            if (this.category != null) {
                resultString = resultString + this.category + " ";
            }

            if (this.confidence != null) {
                // confidence is scaled by 100, so 0.875 prints as "(87.5%) ".
                resultString = resultString + String.format("(%.1f%%) ", this.confidence * 100.0F);
            }

            if (this.location != null) {
                resultString = resultString + this.location + " ";
            }

            // Null fields are omitted and the trailing space is trimmed; label "a", category
            // "text" and confidence 0.875 give "[a] text (87.5%)" followed by the box.
            return resultString.trim();
        }
    }
}
