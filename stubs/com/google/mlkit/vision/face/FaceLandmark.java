/*
 * Stand-in for com.google.mlkit.vision.face.FaceLandmark (ML Kit face detection, not served): a point
 * of the face derived from the Haar eye boxes (rules at the top of standin.vision.FaceEngine). LEFT and
 * RIGHT are the subject's: the subject's left eye is on the image's right.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {

    public static final int LEFT_EYE = 0;
    public static final int RIGHT_EYE = 1;
    public static final int LEFT_CHEEK = 2;
    public static final int RIGHT_CHEEK = 3;
    public static final int NOSE_BASE = 4;
    static final int COUNT = 5;

    private final PointF position;

    FaceLandmark(float[] xy) {
        position = new PointF(xy[0], xy[1]);
    }

    public PointF getPosition() {
        return position;
    }
}
