// Stand-in for io.fotoapparat.parameter.Resolution (Fotoapparat camera library, not served):
// a picture or preview size in pixels.
package io.fotoapparat.parameter;

public final class Resolution {

    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getArea() {
        return width * height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resolution)) return false;
        Resolution r = (Resolution) o;
        return r.width == width && r.height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return "Resolution(width=" + width + ", height=" + height + ")";
    }
}
