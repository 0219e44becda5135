// Stand-in for io.fotoapparat.result.BitmapPhoto (Fotoapparat camera library, not served): a taken
// photo as a Bitmap.
package io.fotoapparat.result;

import android.graphics.Bitmap;

public final class BitmapPhoto {

    public final Bitmap bitmap;

    public BitmapPhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
