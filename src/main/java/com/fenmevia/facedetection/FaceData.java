/*
 * Holds a detected face's width, height, landmark list and position, which FaceView reads as the
 * face's top-left corner. The getters return the stored objects themselves, so callers share one
 * position instance and one list.
 */
package com.fenmevia.facedetection;

import com.google.android.gms.vision.face.Landmark;

import java.util.List;

/**
 * Position, size and landmarks of a detected face.
 */
public class FaceData {
    private float width;
    private float height;
    private List<Landmark> landmarks;

    class FacePosition{
        float positionX;
        float positionY;
    }

    private FacePosition position = new FacePosition();

    public List<Landmark> getLandmarks() {
        return landmarks;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public FacePosition getPosition() {
        return position;
    }
}
