/*
 * Wraps a Mobile Vision face detector and hands every call on to it: detect, isOperational and
 * release. A frame the wrapped detector fails on gives no faces instead of an exception.
 */
package com.fenmevia.facedetection;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import com.fenmevia.core.Logger2;

public class SafeDetector extends Detector<Face> {

    private final Detector<Face> delegate;

    public SafeDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        try {
            return delegate.detect(frame);
        } catch (RuntimeException e) {
            Logger2.logDebug("SafeDetector", "detect exception : " + e);
            return new SparseArray<Face>();
        }
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public void release() {
        delegate.release();
    }
}
