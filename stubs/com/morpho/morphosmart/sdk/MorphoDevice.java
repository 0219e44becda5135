/*
 * Stand-in for MorphoDevice of the MorphoSmart SDK (Morpho MSO USB fingerprint readers; a device SDK
 * that is not available here). The reader is always attached: openUsbDeviceFD opens it for any USB
 * bus and address above 0 and a file descriptor of 0 or more.
 *
 * Finger source: a run or test lays a finger on the sensor with MorphoDevice.setFingerImage(Bitmap)
 * or setFingerImage(byte[] gray, int width, int height) (8-bit gray, row by row) and lifts it with
 * setFingerImage(null). The sensor image is that source scaled (nearest pixel) to 256 x 400 gray.
 *
 * capture(...) waits up to FINGER_WAIT_MS for a finger. It answers 0 and puts one template and the
 * 256 x 400 image into the TemplateList, -19 when no finger came in time, CANCELLED when
 * cancelLiveAcquisition() stopped it, and NOT_OPEN when the device is not open. Its other arguments
 * (thresholds, template kinds, coder, wake-up mode, compression) change nothing here.
 */
package com.morpho.morphosmart.sdk;

import android.graphics.Bitmap;

import standin.finger.SensorImages;

import java.util.Observer;

public class MorphoDevice {

    static final int IMAGE_WIDTH = 256;
    static final int IMAGE_HEIGHT = 400;

    private static final int OK = 0;
    private static final int NOT_OPEN = -1;
    private static final int TIMEOUT = -19;
    private static final int CANCELLED = -26;
    private static final long FINGER_WAIT_MS = 1000;
    private static final long POLL_MS = 50;

    /** The finger on the sensor, already scaled to 256 x 400 gray; null when none. */
    private static volatile byte[] finger = null;

    private volatile boolean opened = false;
    private volatile boolean cancelRequested = false;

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

    public int openUsbDeviceFD(int bus, int address, int fileDescriptor, int timeout) {
        if (bus <= 0 || address <= 0 || fileDescriptor < 0) {
            return NOT_OPEN;
        }
        opened = true;
        return OK;
    }

    public int closeDevice() {
        cancelRequested = true;
        opened = false;
        return OK;
    }

    public int cancelLiveAcquisition() {
        cancelRequested = true;
        return OK;
    }

    public int capture(int acquisitionThreshold, int acquisitionThreshold2, int advancedSecurityLevelsRequired,
                       int detectFinger, TemplateType templateType, TemplateFVPType templateFVPType,
                       int detectModeChoice, EnrollmentType enrollType, LatentDetection latentDetection,
                       Coder coderChoice, int wakeUpModeCode, CompressionAlgorithm compression,
                       int exportMinutiaeType, TemplateList templateList, int options, Observer observer) {
        if (!opened) {
            return NOT_OPEN;
        }
        cancelRequested = false;
        templateList.clear();
        long deadline = System.currentTimeMillis() + FINGER_WAIT_MS;
        while (true) {
            byte[] image = finger;
            if (image != null) {
                templateList.add(new Template(image, IMAGE_WIDTH, IMAGE_HEIGHT), new MorphoImage(image.clone()));
                return OK;
            }
            if (cancelRequested || !opened) {
                return CANCELLED;
            }
            if (System.currentTimeMillis() >= deadline) {
                return TIMEOUT;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return CANCELLED;
            }
        }
    }
}
