/*
 * A labelled box with a confidence and a weight, bounds held as a RectF, plus a comparator that
 * orders boxes by the vertical centre of their bounds, top first.
 */
package com.fenmevia.fourFingCapture;

import android.graphics.RectF;

import java.util.Comparator;

public class FingerRegion {
    public String label;
    public  RectF bounds;
    double confidence;
    double weight;

    FingerRegion(String label, double confidence, double weight, RectF bounds){
        this.label = label;
        this.confidence = confidence;
        this.weight = weight;
        this.bounds = bounds;
    }

    /**
     * Raw Comparator: compare casts both arguments, so anything other than a FingerRegion throws
     * ClassCastException; equal centres compare as 0.
     */
    static class CenterYComparator implements Comparator {
        public int compareCenterY(FingerRegion c1, FingerRegion c2) {
            if (c1.bounds.centerY() < c2.bounds.centerY()) {
                return -1;
            }
            if (c1.bounds.centerY() > c2.bounds.centerY()) {
                return 1;
            }
            // else, they must be equal
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareCenterY((FingerRegion) lhs, (FingerRegion) rhs);
        }
    }
}
