/*
 * Stand-in for Scanner of the Futronic SDK (Futronic FS80/FS88 USB fingerprint scanners; a device
 * SDK that is not available here). The scanner is always attached; its sensor gives 320 x 480 8-bit
 * gray frames.
 *
 * Finger source: a run or test lays a finger on the sensor with Scanner.setFingerImage(Bitmap) or
 * setFingerImage(byte[] gray, int width, int height) (8-bit gray, row by row) and lifts it with
 * setFingerImage(null). A frame is that source scaled (nearest pixel) to 320 x 480; with option bit
 * 1 set (SetOptions) its gray range is stretched to 0..255.
 *
 * GetFrame/GetImage2 fail with GetErrorCode() ERROR_NO_FINGER (0x20000001, callers poll on it) while
 * no finger lies on the sensor, ERROR_NOT_OPENED when the scanner is not open and
 * ERROR_INVALID_PARAMETER (87) when the buffer is too small.
 *
 * GetNfiqFromImage rates an image 1 (best) to 5 (worst), worked out from it in 16x16 blocks: a block
 * whose gray deviation is 12 or more holds finger; the score falls with the share of finger blocks
 * (cover) and their mean gradient |dx|+|dy| (ridge contrast): 1 for cover >= 0.5 and contrast >= 30,
 * 2 for >= 0.35 and >= 20, 3 for >= 0.2 and >= 12, 4 for contrast >= 6, else 5. Under 5 % cover
 * there is no finger: it answers false.
 */
package com.futronictech;

import android.graphics.Bitmap;

import standin.finger.SensorImages;

public class Scanner {

    static final int IMAGE_WIDTH = 320;
    static final int IMAGE_HEIGHT = 480;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_NOT_OPENED = 21;
    private static final int ERROR_INVALID_PARAMETER = 87;
    private static final int ERROR_NO_FINGER = 0x20000001;
    private static final int OPTION_AUTO_CONTRAST = 1;
    private static final String VERSION_INFO = "4:FS80, 320x480 stand-in sensor";

    /** The finger on the sensor, already scaled to 320 x 480 gray; null when none. */
    private static volatile byte[] finger = null;
    private static long nextHandle = 1;

    private boolean opened = false;
    private long handle = 0;
    private int errorCode = ERROR_NONE;
    private int options = 0;
    private int greenDiode = 0;
    private int redDiode = 0;
    private int nfiq = 0;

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

    public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl usbExchange) {
        if (usbExchange == null || !usbExchange.isOpen()) {
            errorCode = ERROR_NOT_OPENED;
            return false;
        }
        return open();
    }

    public boolean OpenDevice() {
        return open();
    }

    private boolean open() {
        if (!opened) {
            synchronized (Scanner.class) {
                handle = nextHandle++;
            }
            opened = true;
        }
        errorCode = ERROR_NONE;
        return true;
    }

    public void CloseDevice() {
        opened = false;
        handle = 0;
    }

    public void CloseDeviceUsbHost() {
        CloseDevice();
    }

    public boolean GetImageSize() {
        if (!opened) {
            errorCode = ERROR_NOT_OPENED;
            return false;
        }
        return true;
    }

    public int GetImageWidth() {
        return IMAGE_WIDTH;
    }

    public int GetImaegHeight() {
        return IMAGE_HEIGHT;
    }

    public String GetVersionInfo() {
        return VERSION_INFO;
    }

    public void SetDiodesStatus(int green, int red) {
        greenDiode = green;
        redDiode = red;
    }

    public void SetOptions(int mask, int value) {
        options = (options & ~mask) | (value & mask);
    }

    public boolean GetFrame(byte[] buffer) {
        if (!opened) {
            errorCode = ERROR_NOT_OPENED;
            return false;
        }
        if (buffer == null || buffer.length < IMAGE_WIDTH * IMAGE_HEIGHT) {
            errorCode = ERROR_INVALID_PARAMETER;
            return false;
        }
        byte[] image = finger;
        if (image == null) {
            errorCode = ERROR_NO_FINGER;
            return false;
        }
        System.arraycopy(image, 0, buffer, 0, image.length);
        if ((options & OPTION_AUTO_CONTRAST) != 0) {
            stretchContrast(buffer, image.length);
        }
        errorCode = ERROR_NONE;
        return true;
    }

    /** Takes an image as GetFrame does; {@code mode} changes nothing here. */
    public boolean GetImage2(int mode, byte[] buffer) {
        return GetFrame(buffer);
    }

    public int GetErrorCode() {
        return errorCode;
    }

    public String GetErrorMessage() {
        switch (errorCode) {
            case ERROR_NONE:
                return "OK";
            case ERROR_NOT_OPENED:
                return "Scanner is not open";
            case ERROR_INVALID_PARAMETER:
                return "Invalid parameter";
            case ERROR_NO_FINGER:
                return "No finger on the sensor";
            default:
                return "Error " + errorCode;
        }
    }

    public long GetDeviceHandle() {
        return handle;
    }

    public boolean GetNfiqFromImage(byte[] image, int width, int height) {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            errorCode = ERROR_INVALID_PARAMETER;
            return false;
        }
        nfiq = SensorImages.qualityScore(image, width, height, width);
        return nfiq > 0;
    }

    public int GetNIFQValue() {
        return nfiq;
    }

    private static void stretchContrast(byte[] image, int length) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < length; i++) {
            int v = image[i] & 0xFF;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        if (max <= min) {
            return;
        }
        for (int i = 0; i < length; i++) {
            image[i] = (byte) (((image[i] & 0xFF) - min) * 255 / (max - min));
        }
    }
}
