/*
 * Pairs a finger's cropped image with the region data FingerRegion holds; bounds2 is an optional
 * pixel rectangle that both capture threads leave null.
 */
package com.fenmevia.fourFingCapture;

import android.graphics.RectF;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class FingerMarker extends FingerRegion {
    Mat crop;   //cropped finger image
    Rect bounds2;   //finger bounds

    FingerMarker(String text, double prob, double focus, RectF box, Mat crop, Rect bounds) {
        super(text, prob, focus, box);
        this.crop = crop;
        this.bounds2 = bounds;
    }
}
