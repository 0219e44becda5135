// Stand-in for io.fotoapparat.preview.FrameProcessor (Fotoapparat camera library, not served):
// called with every preview frame on the camera's frame thread.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
