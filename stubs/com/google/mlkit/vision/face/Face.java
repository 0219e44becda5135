/*
 * Stand-in for com.google.mlkit.vision.face.Face (ML Kit face detection, not served): one face as
 * standin.vision.FaceEngine found it with OpenCV Haar cascades (box, eye and smile probabilities,
 * landmarks, head angles and contour derived as stated at the top of FaceEngine). Landmarks,
 * probabilities, the contour and the tracking id are null unless the detector's options ask for them.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import standin.vision.FaceEngine;

public class Face {

    private final Rect boundingBox;
    private final float headEulerAngleX, headEulerAngleY, headEulerAngleZ;
    private final Float leftEyeOpenProbability, rightEyeOpenProbability, smilingProbability;
    private final Integer trackingId;
    private final FaceContour faceContour;
    private final FaceLandmark[] landmarks;

    Face(FaceEngine.Finding f, FaceDetectorOptions options, Integer trackingId) {
        boundingBox = new Rect(f.left, f.top, f.right, f.bottom);
        headEulerAngleX = f.eulerX;
        headEulerAngleY = f.eulerY;
        headEulerAngleZ = f.eulerZ;
        this.trackingId = trackingId;
        boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        leftEyeOpenProbability = classify ? f.leftEyeOpen : null;
        rightEyeOpenProbability = classify ? f.rightEyeOpen : null;
        smilingProbability = classify ? f.smiling : null;
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            List<PointF> points = new ArrayList<>();
            for (float[] p : f.contour) {
                points.add(new PointF(p[0], p[1]));
            }
            faceContour = new FaceContour(points);
        } else {
            faceContour = null;
        }
        if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            landmarks = new FaceLandmark[FaceLandmark.COUNT];
            landmarks[FaceLandmark.LEFT_EYE] = new FaceLandmark(f.leftEye);
            landmarks[FaceLandmark.RIGHT_EYE] = new FaceLandmark(f.rightEye);
            landmarks[FaceLandmark.LEFT_CHEEK] = new FaceLandmark(f.leftCheek);
            landmarks[FaceLandmark.RIGHT_CHEEK] = new FaceLandmark(f.rightCheek);
            landmarks[FaceLandmark.NOSE_BASE] = new FaceLandmark(f.noseBase);
        } else {
            landmarks = null;
        }
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public FaceContour getContour(int contourType) {
        // Only the FACE contour is kept: any other contour type gives null in this stub, while ML
        // Kit with contour mode ALL also gives eye, eyebrow, lip, nose and cheek contours.
        return contourType == FaceContour.FACE ? faceContour : null;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        // The landmark type is used directly as an array index, and only the eyes, cheeks and nose
        // base are filled; ML Kit also gives ear and mouth landmarks.
        if (landmarks == null || landmarkType < 0 || landmarkType >= landmarks.length) {
            return null;
        }
        return landmarks[landmarkType];
    }
}
