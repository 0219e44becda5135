/*
 * Stand-in for com.google.mlkit.vision.face.FaceDetection (ML Kit face detection, not served):
 * getClient gives a FaceDetector that hands on to OpenCV Haar cascades (standin.vision.FaceEngine).
 */
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
