/*
 * Stand-in for IBScanDevice of the IBScanUltimate SDK (Integrated Biometrics USB fingerprint
 * scanners, e.g. Watson Mini; a device SDK that is not available here): an open scanner, got from
 * IBScan.openDevice. It captures one flat finger at 500 ppi; its sensor gives 400 x 400 8-bit gray
 * images.
 *
 * Finger source: a run or test lays a finger on the sensor with IBScanDevice.setFingerImage(Bitmap)
 * or setFingerImage(byte[] gray, int width, int height) (8-bit gray, row by row) and lifts it with
 * setFingerImage(null). An image is that source scaled (nearest pixel) to 400 x 400; with no finger
 * it is the empty platen, all white.
 *
 * beginCaptureImage returns at once and starts a capture thread. Every FRAME_INTERVAL_MS that thread
 * hands the current image to the IBScanDeviceListener (which may be set after the capture began):
 * deviceAcquisitionBegun once, devicePlatenStateChanged and deviceFingerCountChanged when a finger
 * comes or goes, deviceImagePreviewAvailable for each image. Once a finger has lain on the sensor for
 * STEADY_FRAMES images in a row, the capture ends with deviceAcquisitionCompleted and
 * deviceImageResultAvailable (that last image); cancelCaptureImage or close end it earlier.
 *
 * calculateNfiqScore rates an image 1 (best) to 5 (worst), worked out from it in 16x16 blocks: a
 * block whose gray deviation is 12 or more holds finger; the score falls with the share of finger
 * blocks (cover) and their mean gradient |dx|+|dy| (ridge contrast): 1 for cover >= 0.5 and
 * contrast >= 30, 2 for >= 0.35 and >= 20, 3 for >= 0.2 and >= 12, 4 for contrast >= 6, else 5.
 * Under 5 % cover there is no finger: 0.
 *
 * wsqEncodeToFile does not write WSQ (wavelet) data: it writes the bytes "RAWZ", then width, height
 * and pixels per inch (4-byte big-endian ints) and the bit rate (4-byte float), then the gray rows
 * packed with java.util.zip.Deflater. The comment is not kept.
 */
package com.jalvonix.ibscanultimate;

import android.graphics.Bitmap;

import standin.finger.SensorImages;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class IBScanDevice {

    public enum ImageType {
        FLAT_SINGLE_FINGER
    }

    public enum ImageResolution {
        RESOLUTION_500
    }

    public enum PropertyId {
        ENABLE_POWER_SAVE_MODE
    }

    public enum FingerCountState {
        NO_FINGER,
        FINGER_PRESENT
    }

    public enum PlatenState {
        CLEARED,
        HAS_FINGER
    }

    /** Type of a callback argument only: this stand-in rates no single finger while capturing. */
    public enum FingerQualityState {
    }

    /** Type of a callback argument only: this stand-in segments no images. */
    public static class SegmentPosition {
    }

    /** One image of the sensor: 8-bit gray rows of {@code width} bytes, {@code pitch} bytes apart. */
    public static class ImageData {
        public final byte[] buffer;
        public final int width;
        public final int height;
        public final int pitch;
        public final int bitsPerPixel;

        ImageData(byte[] buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.pitch = width;
            this.bitsPerPixel = 8;
        }

        /** The image as a gray bitmap of width x height (nearest pixel). */
        public Bitmap toBitmapScaled(int scaledWidth, int scaledHeight) {
            int[] pixels = new int[scaledWidth * scaledHeight];
            for (int y = 0; y < scaledHeight; y++) {
                int row = (y * height / scaledHeight) * pitch;
                for (int x = 0; x < scaledWidth; x++) {
                    int v = buffer[row + x * width / scaledWidth] & 0xFF;
                    pixels[y * scaledWidth + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
                }
            }
            return Bitmap.createBitmap(pixels, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }
    }

    static final int IMAGE_WIDTH = 400;
    static final int IMAGE_HEIGHT = 400;
    private static final long FRAME_INTERVAL_MS = 100;
    private static final int STEADY_FRAMES = 3;

    /** The finger on the sensor, already scaled to 400 x 400 gray; null when none. */
    private static volatile byte[] finger = null;

    private final Map<PropertyId, String> properties = new EnumMap<PropertyId, String>(PropertyId.class);
    private volatile boolean opened = false;
    private volatile boolean captureActive = false;
    private volatile IBScanDeviceListener listener = null;

    IBScanDevice() {
    }

    /** Lays the finger of this image on the sensor (null lifts it). */
    public static void setFingerImage(Bitmap bitmap) {
        if (bitmap == null) {
            finger = null;
            return;
        }
        setFingerImage(SensorImages.gray(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** Lays a finger given as 8-bit gray rows of width x height on the sensor (null lifts it). */
    public static void setFingerImage(byte[] gray, int width, int height) {
        finger = gray == null ? null : SensorImages.scale(gray, width, height, IMAGE_WIDTH, IMAGE_HEIGHT);
    }

    boolean isOpened() {
        return opened;
    }

    void open() {
        opened = true;
    }

    public void setProperty(PropertyId propertyId, String value) throws IBScanException {
        requireOpen();
        if (propertyId == null || value == null) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        synchronized (properties) {
            properties.put(propertyId, value);
        }
    }

    public void close() throws IBScanException {
        captureActive = false;
        opened = false;
    }

    public void setScanDeviceListener(IBScanDeviceListener listener) {
        this.listener = listener;
    }

    public void beginCaptureImage(final ImageType imageType, ImageResolution resolution, int captureFingerCount)
            throws IBScanException {
        requireOpen();
        if (imageType == null || resolution == null || captureFingerCount != 1) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        synchronized (this) {
            if (captureActive) {
                throw new IBScanException(IBScanException.Type.CAPTURE_STILL_RUNNING);
            }
            captureActive = true;
        }
        Thread captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(imageType);
            }
        }, "IBScanDevice-capture");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    public boolean isCaptureActive() throws IBScanException {
        requireOpen();
        return captureActive;
    }

    public void cancelCaptureImage() throws IBScanException {
        requireOpen();
        synchronized (this) {
            if (!captureActive) {
                throw new IBScanException(IBScanException.Type.CAPTURE_NOT_RUNNING);
            }
            captureActive = false;
        }
    }

    public int calculateNfiqScore(ImageData image) throws IBScanException {
        requireOpen();
        if (image == null || image.buffer == null || image.pitch < image.width
                || image.buffer.length < image.pitch * image.height) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        return SensorImages.qualityScore(image.buffer, image.width, image.height, image.pitch);
    }

    public void wsqEncodeToFile(String fileName, byte[] image, int width, int height, int pitch, int bitsPerPixel,
                                int pixelPerInch, double bitRate, String commentText) throws IBScanException {
        if (fileName == null || image == null || width <= 0 || height <= 0 || pitch < width || bitsPerPixel != 8
                || image.length < pitch * height) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(fileName));
            out.writeBytes("RAWZ");
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(pixelPerInch);
            out.writeFloat((float) bitRate);
            DeflaterOutputStream packed = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
            for (int y = 0; y < height; y++) {
                packed.write(image, y * pitch, width);
            }
            packed.finish();
        } catch (IOException e) {
            throw new IBScanException(IBScanException.Type.FILE_IO);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to write
                }
            }
        }
    }

    private void requireOpen() throws IBScanException {
        if (!opened) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
        }
    }

    /** The capture thread, as told at the top of this file. */
    private void capture(ImageType imageType) {
        boolean begun = false;
        boolean fingerPresent = false;
        int steadyFrames = 0;
        while (captureActive) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                captureActive = false;
                return;
            }
            IBScanDeviceListener current = listener;
            if (!captureActive || current == null) {
                continue;
            }
            if (!begun) {
                begun = true;
                current.deviceAcquisitionBegun(this, imageType);
            }
            byte[] source = finger;
            byte[] buffer;
            if (source != null) {
                buffer = source.clone();
            } else {
                buffer = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
                Arrays.fill(buffer, (byte) 0xFF);
            }
            ImageData image = new ImageData(buffer, IMAGE_WIDTH, IMAGE_HEIGHT);
            boolean present = SensorImages.qualityScore(buffer, IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_WIDTH) > 0;
            if (present != fingerPresent) {
                fingerPresent = present;
                current.devicePlatenStateChanged(this, present ? PlatenState.HAS_FINGER : PlatenState.CLEARED);
                current.deviceFingerCountChanged(this, present ? FingerCountState.FINGER_PRESENT : FingerCountState.NO_FINGER);
            }
            current.deviceImagePreviewAvailable(this, image);
            steadyFrames = present ? steadyFrames + 1 : 0;
            if (steadyFrames >= STEADY_FRAMES) {
                synchronized (this) {
                    if (!captureActive) {
                        return;
                    }
                    captureActive = false;
                }
                current.deviceAcquisitionCompleted(this, imageType);
                current.deviceImageResultAvailable(this, image, imageType, new ImageData[] {image});
                return;
            }
        }
    }
}
