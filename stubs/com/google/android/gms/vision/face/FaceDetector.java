/*
 * Stand-in for com.google.android.gms.vision.face.FaceDetector (Mobile Vision, Google-only; runs only
 * on a device). detect() hands the frame's bitmap on to OpenCV Haar cascades (standin.vision.FaceEngine,
 * rules at its top); it is operational when the cascades of opencv-data could be read, and release()
 * drops them. Landmarks are reported with ALL_LANDMARKS. The faces are keyed by index, or with tracking
 * enabled by an id a face keeps while it overlaps (overlap / union at least 0.3) the face of the
 * previous frame that had it. No probability is read from faces here, so the classification type
 * changes nothing.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import org.opencv.core.Mat;

import standin.vision.FaceEngine;
import standin.vision.GrayImages;

public class FaceDetector extends Detector<Face> {

    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;

    private final boolean trackingEnabled;
    private final int landmarkType;
    private FaceEngine engine = new FaceEngine();
    private SparseArray<Face> previous = new SparseArray<>();
    private int nextId;

    private FaceDetector(Builder b) {
        trackingEnabled = b.trackingEnabled;
        landmarkType = b.landmarkType;
    }

    @Override
    public synchronized SparseArray<Face> detect(Frame frame) {
        if (engine == null) {
            throw new IllegalStateException("FaceDetector is released");
        }
        Bitmap bmp = frame.getBitmap();
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        Mat gray = GrayImages.upright(GrayImages.fromArgb(argb), bmp.getWidth(), bmp.getHeight(), 0);
        SparseArray<Face> faces = new SparseArray<>();
        int index = 0;
        for (FaceEngine.Finding f : engine.find(gray, 1.1)) {
            Face face = new Face(f, landmarkType == ALL_LANDMARKS);
            faces.put(trackingEnabled ? track(face) : index, face);
            index++;
        }
        gray.release();
        previous = faces;
        return faces;
    }

    private int track(Face face) {
        int best = -1;
        double bestOverlap = 0.3;
        for (int i = 0; i < previous.size(); i++) {
            Face p = previous.valueAt(i);
            float w = Math.min(face.getPosition().x + face.getWidth(), p.getPosition().x + p.getWidth()) - Math.max(face.getPosition().x, p.getPosition().x);
            float h = Math.min(face.getPosition().y + face.getHeight(), p.getPosition().y + p.getHeight()) - Math.max(face.getPosition().y, p.getPosition().y);
            if (w <= 0 || h <= 0) {
                continue;
            }
            double inter = (double) w * h;
            double overlap = inter / (face.getWidth() * face.getHeight() + p.getWidth() * p.getHeight() - inter);
            if (overlap >= bestOverlap) {
                bestOverlap = overlap;
                best = previous.keyAt(i);
            }
        }
        return best >= 0 ? best : nextId++;
    }

    @Override
    public synchronized boolean isOperational() {
        return engine != null && engine.isReady();
    }

    @Override
    public synchronized void release() {
        engine = null;
    }

    public static class Builder {
        private boolean trackingEnabled;
        private int landmarkType;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(this);
        }
    }
}
