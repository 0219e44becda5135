/*
 * Stand-in for com.google.mlkit.vision.face.FaceContour (ML Kit face detection, not served): the FACE
 * contour is 36 points on the ellipse inscribed in the Haar face box, clockwise from its top centre.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {

    public static final int FACE = 1;

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
