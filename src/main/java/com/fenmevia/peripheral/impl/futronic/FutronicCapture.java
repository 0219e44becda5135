/*
 * Polls a fingerprint scanner until one frame is captured, then closes the device. acquireImage
 * opens the device on its first pass, reads the image size into imageWidth and imageHeight and
 * allocates imageBuffer. On each pass it then sets options, grabs a frame with GetFrame or
 * GetImage2 and, on success, stores an NFIQ score in the static nfiqValue. The loop ends when
 * imageReady is set (by a good frame or by cancel from another thread), on timeout or web
 * cancellation, or on an open, size or non-retryable capture error. Results are left in public
 * fields and SdkConfig statics for the controller to read afterwards.
 */
package com.fenmevia.peripheral.impl.futronic;

import android.os.SystemClock;
import android.util.Log;

import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.prefs.SecurePrefs;

public class FutronicCapture {
    private UsbDeviceDataExchangeImpl usbExchange = null;

    /**
     * Written by cancel from another thread while acquireImage runs; volatile makes the change
     * visible to the loop's next condition check.
     */
    public volatile boolean imageReady = false;

    /**
     * Chooses GetFrame when true and GetImage2 with argument 4 when false; it also picks the
     * wording of the timing message.
     */
    public boolean useFrameApi = true;

    /**
     * Each of these two flags sets its own bit in optionsValue, which is passed to SetOptions
     * before every capture attempt.
     */
    public boolean autoContrast = false;

    public boolean flagSixtyFour = true;

    public final int optionOne = 1;

    public final int optionTwo = 2;

    public final int optionThree = 3;

    public final int optionFour = 4;

    public final int optionFive = 5;

    /**
     * Holds one byte per pixel, width times height. It stays null until the device is opened, and
     * error 87 sets it back to null.
     */
    public byte[] imageBuffer = null;

    /**
     * These defaults are replaced by the device-reported size once GetImageSize succeeds.
     */
    public int imageWidth = 500;

    public int imageHeight = 500;

    /**
     * Shows whether open and size setup are done. It is reset after every close, so the next pass
     * opens the device again.
     */
    private boolean deviceOpened;
    public Scanner scanner = null;
    private String statusMessage;
    private int optionsMask;

    private int optionsValue;
    private int errorCode;
    private boolean frameOk;
    /**
     * Static and also read by FutronicDeviceController.getWsqBase64, so both classes pick the same
     * open and close pair.
     */
    public static boolean useUsbHost = true;
    /**
     * Static and shared: FutronicPeripheral resets it to 0 before each grab, so 0 afterwards means
     * no score was computed.
     */
    public static int nfiqValue=0;

    public FutronicCapture(UsbDeviceDataExchangeImpl usb) {
        usbExchange = usb;
        deviceOpened = false;
        scanner = new Scanner();
    }

    /**
     * The method executes capture and update user interface
     * with information about result of operation
     */
    public synchronized void acquireImage() {
        try {
            // The label lets the error branches leave the outer while from inside nested ifs.
            loop:
            while (!imageReady && !SecurePrefs.isTimedOut(SdkConfig.startTimeMillis, SdkConfig.timeoutMillis, "fp") && !SecurePrefs.isWebCancelled(AppContext.getContext())) {
                if (!deviceOpened) {

                    boolean deviceOpen;
                    if (useUsbHost) {
                        deviceOpen = scanner.OpenDeviceOnInterfaceUsbHost(usbExchange);
                    } else {
                        deviceOpen = scanner.OpenDevice();
                    }
                    // An open failure sets counterZ to 2 and raises deviceUnavailable, which
                    // updatePreviewVisibility reads to show the error text.
                    if (!deviceOpen) {
                        if (useUsbHost) {
                            scanner.CloseDeviceUsbHost();
                        }
                        SdkConfig.counterZ = 2;
                        // Signals that the device could not be opened.
                        SdkConfig.deviceUnavailable = true;
                        break loop;
                    } else {
                        SdkConfig.deviceUnavailable = false;
                        // Update the visibility of the preview status text.
                        if (SdkConfig.flagAg) {
                            // Posted to the UI thread because updatePreviewVisibility changes view
                            // visibility.
                            AppContext.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    FutronicPeripheral.updatePreviewVisibility();
                                }
                            });
                        }
                    }

                    // GetImageSize must succeed before the width and height getters return usable
                    // values; on failure the device is closed and capture stops.
                    boolean imageSize = scanner.GetImageSize();
                    if (!imageSize) {
                        if (useUsbHost) {
                            scanner.CloseDeviceUsbHost();
                        } else {
                            scanner.CloseDevice();
                        }
                        break loop;
                    }
                    // grabBitmapNow clears this key before every capture, so it is refilled from
                    // version info once per grab and getModel parses it.
                    if (SdkUtils.isBlank(FutronicDeviceController.deviceModelKey)) {
                        FutronicDeviceController.deviceModelKey = scanner.GetVersionInfo();
                    }
                    imageWidth = scanner.GetImageWidth();
                    imageHeight = scanner.GetImaegHeight();
                    SdkConfig.previewWidth = imageWidth;
                    SdkConfig.previewHeight = imageHeight;
                    // The buffer matches the reported size; for example, 320 by 480 gives 153600
                    // bytes.
                    imageBuffer = new byte[imageWidth * imageHeight];

                    statusMessage = scanner.GetVersionInfo();

                    deviceOpened = true;
                }

                scanner.SetDiodesStatus(0, 255);

                optionsValue = 0;
                // The mask always covers both bits, so a false flag clears its bit. For example,
                // autoContrast false and flagSixtyFour true give mask 0x41 and value 0x40.
                optionsMask = 1 | 0x40;
                if (autoContrast) optionsValue |= 1;
                if (flagSixtyFour) optionsValue |= 0x40;

                scanner.SetOptions(optionsMask, optionsValue);

                // Start time for the elapsed milliseconds in the success message.
                long uptime = SystemClock.uptimeMillis();

                if (useFrameApi) {
                    frameOk = scanner.GetFrame(imageBuffer);
                } else {
                    frameOk = scanner.GetImage2(4, imageBuffer);
                }

                if (!frameOk) {
                    errorCode = scanner.GetErrorCode();
                    // For these three codes the device stays open and the loop retries after the
                    // sleep. Any other code closes the device and ends the capture.
                    if (errorCode == 4306 || errorCode == 536870913 || errorCode == 536870914) {
                        // Keep polling on these errors.
                    } else {
                        // A null buffer here makes toBitmap return null for this grab.
                        if (errorCode == 87) {
                            imageBuffer = null;
                        }
                        if (useUsbHost) {
                            scanner.CloseDeviceUsbHost();
                        } else {
                            scanner.CloseDevice();
                        }
                        deviceOpened = false;
                        break loop;
                    }
                } else {
                    if (useFrameApi) {
                        statusMessage = String.format("OK. GetFrame time is %d(ms)", (SystemClock.uptimeMillis() - uptime));
                    } else {
                        statusMessage = String.format("OK. GetImage2 time is %d(ms)", (SystemClock.uptimeMillis() - uptime));
                    }
                    // Setting imageReady ends the loop after this pass. The NFIQ step below runs
                    // first.
                    imageReady = true;

                    boolean nfiq = scanner.GetNfiqFromImage(imageBuffer, imageWidth, imageHeight);
                    // nfiqValue is updated only when scoring succeeds; otherwise it keeps the
                    // caller's reset value.
                    if (nfiq) {
                        nfiqValue = scanner.GetNIFQValue();
                    }
                }

                // After a good frame the device is closed at once and deviceOpened is cleared, so
                // the cleanup after the loop is skipped.
                if (frameOk) {
                    scanner.SetDiodesStatus(0, 0);
                    if (useUsbHost) {
                        scanner.CloseDeviceUsbHost();
                    } else {
                        scanner.CloseDevice();
                    }
                    deviceOpened = false;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // ignored
                }
            }
            // Closes a device left open when the loop ends through timeout, web cancellation or
            // cancel after a retryable error.
            if (deviceOpened) {
                scanner.SetDiodesStatus(0, 0);
                if (useUsbHost) {
                    scanner.CloseDeviceUsbHost();
                } else {
                    scanner.CloseDevice();
                }
                deviceOpened = false;
            }
        } catch (Exception e) {
            // Exceptions and Errors are only logged. acquireImage returns normally, and callers
            // judge the result from imageBuffer, nfiqValue and SdkConfig.
            Log.e("", String.valueOf(e.getMessage()));
        } catch (Error arre) {
            Log.e("", String.valueOf(arre.getMessage()));
        }
    }

    /**
     * The method cancels device capture operation
     */
    public void cancel() {
        // cancel is not synchronized, so it can run while acquireImage holds the lock. imageReady
        // being true therefore does not mean an image was taken.
        imageReady = true;
    }

}
