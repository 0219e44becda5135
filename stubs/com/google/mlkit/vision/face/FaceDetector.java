/*
 * Stand-in for com.google.mlkit.vision.face.FaceDetector (ML Kit face detection, not served).
 * process() runs OpenCV Haar cascades (standin.vision.FaceEngine, rules at its top) on the upright
 * image on a background thread and completes a real play-services Task with the faces found. With
 * tracking enabled a face keeps the id of the face of the previous image it overlaps most (overlap /
 * union at least 0.3); a face with no such match gets the next id.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.vision.Background;
import standin.vision.FaceEngine;

public class FaceDetector {

    private final FaceDetectorOptions options;
    private final FaceEngine engine = new FaceEngine();
    private List<Face> previous = new ArrayList<>();
    private int nextTrackingId;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(final InputImage image) {
        return Background.run(new Callable<List<Face>>() {
            @Override
            public List<Face> call() {
                return detect(image);
            }
        });
    }

    public synchronized void close() {
        closed = true;
        previous.clear();
    }

    private synchronized List<Face> detect(InputImage image) {
        if (closed) {
            throw new IllegalStateException("FaceDetector is closed");
        }
        double scaleStep = options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_FAST ? 1.2 : 1.1;
        List<Face> faces = new ArrayList<>();
        for (FaceEngine.Finding finding : engine.find(image.uprightGray(), scaleStep)) {
            Integer trackingId = null;
            if (options.trackingEnabled) {
                trackingId = track(new Rect(finding.left, finding.top, finding.right, finding.bottom));
            }
            faces.add(new Face(finding, options, trackingId));
        }
        previous = faces;
        return faces;
    }

    private Integer track(Rect box) {
        Face best = null;
        double bestOverlap = 0.3;
        for (Face p : previous) {
            Rect q = p.getBoundingBox();
            int w = Math.min(box.right, q.right) - Math.max(box.left, q.left);
            int h = Math.min(box.bottom, q.bottom) - Math.max(box.top, q.top);
            if (w <= 0 || h <= 0) {
                continue;
            }
            double inter = (double) w * h;
            double overlap = inter / ((double) box.width() * box.height() + (double) q.width() * q.height() - inter);
            if (overlap >= bestOverlap) {
                bestOverlap = overlap;
                best = p;
            }
        }
        return best != null ? best.getTrackingId() : Integer.valueOf(nextTrackingId++);
    }
}
