/*
 * Describes one preview frame: its size as the sensor delivers it, the clockwise rotation in
 * degrees (0, 90, 180 or 270) that turns it upright, and the facing of the camera that took it
 * (0 back, 1 front, as Camera.CameraInfo).
 */
package com.fenmevia.facedetection.mlkit;

public class FrameMetadata {

    private final int width;
    private final int height;
    private final int rotation;
    private final int cameraFacing;

    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Rotation in degrees. */
    public int getRotation() {
        return rotation;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }
}
