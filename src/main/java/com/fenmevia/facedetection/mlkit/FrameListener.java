/*
 * Receives the camera's preview frames. CameraSource hands each NV21 frame on with its size,
 * rotation and facing; release is called when the camera source is released.
 */
package com.fenmevia.facedetection.mlkit;

import java.nio.ByteBuffer;

public interface FrameListener {

    void submitFrame(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

    void release();
}
