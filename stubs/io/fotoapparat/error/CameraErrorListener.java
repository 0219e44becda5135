// Stand-in for io.fotoapparat.error.CameraErrorListener (Fotoapparat camera library, not served):
// told on the main thread when the camera cannot start.
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
