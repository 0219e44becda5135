// Stand-in for io.fotoapparat.preview.Frame (Fotoapparat camera library, not served): one preview
// frame, its pixels as NV21 bytes (width*height luma bytes, then interleaved V/U at half size).
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public final class Frame {

    private final Resolution size;
    private final byte[] image;

    public Frame(Resolution size, byte[] image) {
        this.size = size;
        this.image = image;
    }

    public Resolution getSize() {
        return size;
    }

    public byte[] getImage() {
        return image;
    }
}
