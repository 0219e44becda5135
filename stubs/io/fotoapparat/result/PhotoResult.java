// Stand-in for io.fotoapparat.result.PhotoResult (Fotoapparat camera library, not served): the
// photo a Fotoapparat.takePicture() call took, as a Bitmap or saved to a JPEG file at the
// configured JPEG quality.
package io.fotoapparat.result;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import kotlin.Unit;

public class PhotoResult {

    private final PendingResult<Bitmap> photo;
    private final int jpegQuality;

    /** The photo is worked out in the background by {@code work}; it saves at {@code jpegQuality}. */
    public PhotoResult(Callable<Bitmap> work, int jpegQuality) {
        this.photo = new PendingResult<>(work);
        this.jpegQuality = jpegQuality;
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        return new PendingResult<>(() -> new BitmapPhoto(photo.await()));
    }

    public PendingResult<Unit> saveToFile(final File file) {
        return new PendingResult<>(() -> {
            Bitmap bitmap = photo.await();
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                    throw new IOException("Could not encode the photo for " + file);
                }
            }
            return Unit.INSTANCE;
        });
    }
}
