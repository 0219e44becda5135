/*
 * Stand-in for com.google.android.gms.vision.face.Face (Mobile Vision, Google-only): one face found by
 * OpenCV Haar cascades (standin.vision.FaceEngine): its box (top-left position, width, height) and,
 * when the detector asks for them, its landmarks.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import standin.vision.FaceEngine;

public class Face {

    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks = new ArrayList<>();

    Face(FaceEngine.Finding f, boolean withLandmarks) {
        position = new PointF(f.left, f.top);
        width = f.right - f.left;
        height = f.bottom - f.top;
        if (withLandmarks) {
            landmarks.add(new Landmark(f.leftEye, Landmark.LEFT_EYE));
            landmarks.add(new Landmark(f.rightEye, Landmark.RIGHT_EYE));
            landmarks.add(new Landmark(f.leftMouth, Landmark.LEFT_MOUTH));
            landmarks.add(new Landmark(f.rightMouth, Landmark.RIGHT_MOUTH));
            landmarks.add(new Landmark(f.bottomMouth, Landmark.BOTTOM_MOUTH));
        }
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
