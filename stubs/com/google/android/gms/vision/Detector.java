/*
 * Stand-in for com.google.android.gms.vision.Detector (Mobile Vision, Google-only): the base of the
 * stand-in detectors and of the project's own wrappers. detect() gives the items found in a frame,
 * keyed by id.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    /** Whether the detector can run here; the stand-ins answer from their engine. */
    public boolean isOperational() {
        return true;
    }

    public void release() {
    }
}
