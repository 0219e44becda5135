/*
 * Defines the contract both capture threads use to find fingers: detect takes an image and a
 * confidence floor and returns Detection objects, each holding a score and a box in the input
 * image's pixels.
 */
package com.fenmevia.fourFingCapture.detector;

import android.graphics.RectF;

import java.util.List;

import org.opencv.core.Mat;

public interface FingerDetector {
    //Detection represents an image bounds of a finger
    class Detection {
        //Identifier for what was detected
        private final String label;
        //Display name for the detection
        private final String title;
        //A sortable score for how good the detection is relative to others.
        private final Float confidence;

        private RectF location;

        public Detection(
                final String label,
                final String title,
                final Float confidence,
                final RectF location) {
            this.label = label;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        /**
         * The score is boxed and may be null, as toString allows; the threads unbox it when
         * comparing with 0.3, so a null score would throw there.
         */
        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            // Returns a copy, so callers that adjust the box cannot change the stored one.
            return new RectF(location);
        }

        @Override
        public String toString() {
            String resultString = "";
            if (label != null) {
                resultString += "[" + label + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                // A confidence of 0.734 prints as "(73.4%)".
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }
    
    List<Detection> detect(Mat frame, float minConf);
}
