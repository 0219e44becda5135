/*
 * Stand-in for com.google.android.gms.vision.face.Landmark (Mobile Vision, Google-only): a point of a
 * face derived from the Haar eye and smile boxes (rules at the top of standin.vision.FaceEngine). LEFT
 * and RIGHT are the subject's: the subject's left eye is on the image's right.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {

    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;
    public static final int LEFT_MOUTH = 3;
    public static final int RIGHT_MOUTH = 4;
    public static final int BOTTOM_MOUTH = 5;

    private final PointF position;
    private final int type;

    Landmark(float[] xy, int type) {
        this.position = new PointF(xy[0], xy[1]);
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
