/*
 * Runs captureFingerprint the way a host would, once for each USB reader class: the Futronic
 * Scanner, the IB Watson device and the Morpho device, each given a set finger image. A typical
 * test builds the reader screen from the intent captureFingerprint started, waits with the main
 * looper idling until the capture button shows, presses it, and checks the listener's result map
 * against the template kept in FormData. Other tests cover a finger image below the minimum size,
 * a timeout, a cancel, a Morpho reader that first lacks USB permission, and capture flags left set
 * by an earlier capture. setUp initializes the SDK against a fresh stub server and clears stored
 * templates. tearDown removes each reader's finger image and stops the server.
 */
package com.fenmevia.peripheral.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.FingerType;
import com.fenmevia.client.FingerprintDeviceType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.config.Constants;
import com.fenmevia.fingerprintcapture.FingerprintDevice;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.peripheral.impl.futronic.FutronicFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.futronic.FutronicPeripheral;
import com.fenmevia.peripheral.impl.jalvonix.IbScanFingerprintScanner;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.morpho.MorphoFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.morpho.MorphoPeripheral;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.FingerImages;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;
import com.fenmevia.testsupport.UsbReaderConnectionShadow;
import com.futronictech.Scanner;
import com.jalvonix.ibscanultimate.IBScanDevice;
import com.morpho.morphosmart.sdk.MorphoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** captureFingerprint with each USB reader stand-in, as a host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppitApplication.class, shadows = UsbReaderConnectionShadow.class)
public class FingerprintCaptureJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // External storage write permission is granted to the application before the SDK is
        // initialized.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Templates stored by earlier tests are removed, so get(finger).get(0) and the isEmpty
        // checks only see this test's capture.
        FormData.clearFingerprintTemplates();
    }

    @After
    public void tearDown() {
        // The finger images are static, so they are cleared to let the next test start with no
        // finger on any reader.
        Scanner.setFingerImage(null);
        IBScanDevice.setFingerImage(null);
        MorphoDevice.setFingerImage(null);
        server.stop();
    }

    /** Calls captureFingerprint and builds the reader screen it started. */
    private <T extends Activity> T start(Class<T> screen, FingerprintDeviceType type, FingerType finger, int timeout) {
        // The arguments after the finger are the NFIQ ceiling (3, matching the 1 to 3 range
        // checked in capture), the timeout in seconds, and the minimum image size (20).
        ImageProcessingSDK.getInstance().captureFingerprint(host, type, finger, 3, timeout, 20);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the preview to offer the capture button, presses it, returns the listener's answer. */
    private Map<String, String> capture(View captureButton, String finger, String model) {
        // SdkTestHost.idleUntil runs the main looper until the button is visible, for at most 15
        // s.
        assertTrue(SdkTestHost.idleUntil(() -> captureButton.getVisibility() == View.VISIBLE, 15000));
        captureButton.performClick();
        RecordingListener.Call call = rec.await("onFingerprintCaptureFinished", 15000);
        // The response's status message serves as the failure text if the status is not SUCCESS.
        assertEquals(call.response.getStatusMessage(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        Map<String, String> r = call.result;
        assertFalse(r.get("Fingerprint").isEmpty());
        assertEquals(finger, r.get("FingerType"));
        // The reported NFIQ must lie from 1 to the ceiling of 3 passed to captureFingerprint.
        int nfiq = Integer.parseInt(r.get("Finger_NFIQ"));
        assertTrue(r.toString(), nfiq >= 1 && nfiq <= 3);
        assertEquals(model, r.get("Device_Model"));
        assertEquals("JPEG", r.get("Fingerprint_Format"));
        assertEquals("1", r.get("Fingerprint_Count"));
        // The reported Fingerprint equals the first template kept for that finger, so a capture is
        // both reported and stored.
        assertEquals(r.get("Fingerprint"), FormData.getFingerprintTemplates().get(finger).get(0).getTemplate());
        return r;
    }

    @Test
    public void futronicCaptureIsKeptAndReported() {
        Scanner.setFingerImage(FingerImages.finger(320, 480), 320, 480);
        start(FutronicFingerprintPreviewImageActivity.class, FingerprintDeviceType.FUTRONIC, FingerType.RIFINGER, 30);
        capture(FutronicFingerprintPreviewImageActivity.captureButton, "RIFINGER", "FS80");

        // Clearing the only captured finger leaves the whole template map empty, not just an empty
        // list for that finger.
        ImageProcessingSDK.getInstance().clearFingerprint(FingerType.RIFINGER);
        assertTrue(FormData.getFingerprintTemplates().isEmpty());
    }

    @Test
    public void watsonCaptureIsKeptAndReported() {
        IBScanDevice.setFingerImage(FingerImages.finger(400, 400), 400, 400);
        start(WatsonMiniFingerprintPreviewImageActivity.class, FingerprintDeviceType.IB_WATSON, FingerType.LIFINGER, 30);
        Map<String, String> r = capture(WatsonMiniFingerprintPreviewImageActivity.captureFpButton, "LIFINGER", "WATSON MINI");
        // The device serial reported for the Watson capture is the one the IB device class
        // supplies.
        assertEquals("STANDIN-0001", r.get("Device_Serial"));
    }

    @Test
    public void watsonFrameSmallerThanTheMinimumImageSizeOffersNoCapture() {
        // the laid finger rates well, but its image is far below the minimum size 10000 asked for: none is kept
        IBScanDevice.setFingerImage(FingerImages.finger(400, 400), 400, 400);
        // This call uses a 3 s timeout and a minimum image size of 10000, while the 400x400 image
        // is well below that size.
        ImageProcessingSDK.getInstance().captureFingerprint(host, FingerprintDeviceType.IB_WATSON, FingerType.LIFINGER, 3, 3, 10000);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WatsonMiniFingerprintPreviewImageActivity.class, intent).setup();
        // With the capture never offered, the 3 s timeout ends the screen with OPERATION_CANCEL.
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await("onFingerprintCaptureFinished", 10000).status());
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
        // A positive NFIQ shows the image was rated even though it was not taken.
        assertTrue(IbScanFingerprintScanner.nfiqScore > 0);
        assertEquals(View.GONE, WatsonMiniFingerprintPreviewImageActivity.captureFpButton.getVisibility());
    }

    /**
     * The Morpho reader as seen by the shadow USB manager. Its manufacturer and product names
     * match the Device_Model that the Morpho capture expects.
     */
    private static final UsbDevice MORPHO_READER = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x079B, 0x0047, 0, 0, 0,
            "Morpho", "MSO1300", "1.0", new UsbConfiguration[0], "", false, false, false, false, false)
            .build(new IUsbSerialReader.Default());

    private static void attachMorpho(boolean permitted) {
        ShadowUsbManager usb = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        // addOrUpdateUsbDevice sets the permission for this same device object each time, so a
        // second call with true grants what the first call withheld.
        usb.addOrUpdateUsbDevice(MORPHO_READER, permitted);
    }

    @Test
    public void morphoCaptureIsKeptAndReported() {
        attachMorpho(false);
        MorphoDevice.setFingerImage(FingerImages.finger(256, 400), 256, 400);
        start(MorphoFingerprintPreviewImageActivity.class, FingerprintDeviceType.MORPHO, FingerType.RTHUMB, 30);
        // the reader is not permitted yet: permission is asked and the screen offers to reconnect
        AlertDialog reconnect = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reconnect.isShowing());
        // Permission is granted before the dialog's positive button is pressed, so the reconnect
        // finds a permitted reader.
        attachMorpho(true);
        reconnect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, String> r = capture(MorphoFingerprintPreviewImageActivity.captureButton, "RTHUMB", "Morpho MSO1300");
        // The Morpho serial comes from UsbReaderConnectionShadow.
        assertEquals(UsbReaderConnectionShadow.SERIAL, r.get("Device_Serial"));
    }

    @Test
    public void timeoutAndCancelAnswerOperationCancelOnce() {
        // a finger lies on the reader but capture is never pressed: the 3 s timeout ends it
        IBScanDevice.setFingerImage(FingerImages.finger(400, 400), 400, 400);
        start(WatsonMiniFingerprintPreviewImageActivity.class, FingerprintDeviceType.IB_WATSON, FingerType.LIFINGER, 3);
        // No button is pressed, so the 3 s timeout is the only way this capture can end.
        RecordingListener.Call call = rec.await("onFingerprintCaptureFinished", 10000);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), call.status());
        // A timed-out capture reports an empty result map.
        assertTrue(call.result.isEmpty());
        // The condition never holds, so this simply idles for 1.5 s to give any second answer time
        // to arrive before the count.
        SdkTestHost.idleUntil(() -> false, 1500);
        // Only one answer is recorded, even though both the timeout and the screen's end could
        // have answered.
        assertEquals(1, rec.calls().stream().filter(c -> c.method.equals("onFingerprintCaptureFinished")).count());

        // cancel while the reader shows a finger
        rec.clear();
        Scanner.setFingerImage(FingerImages.finger(320, 480), 320, 480);
        start(FutronicFingerprintPreviewImageActivity.class, FingerprintDeviceType.FUTRONIC, FingerType.RIFINGER, 30);
        // Waiting for the capture button means the Futronic screen already shows the finger when
        // cancel is pressed.
        assertTrue(SdkTestHost.idleUntil(() -> FutronicFingerprintPreviewImageActivity.captureButton.getVisibility() == View.VISIBLE, 15000));
        FutronicFingerprintPreviewImageActivity.cancelButton.performClick();
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await("onFingerprintCaptureFinished", 10000).status());
        // Cancelling keeps no template.
        assertTrue(FormData.getFingerprintTemplates().isEmpty());
    }

    @Test
    public void aPreviousCapturesFlagsNeitherEndNorCancelTheNextCapture() {
        // flags left set by an earlier capture; no finger laid: each screen still answers its timeout. The capture
        // threads wait for the reader settings while the screens start, so each timer reads the flags first.
        Object settings = ReflectionHelpers.getField(RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.preferencesName, Context.MODE_PRIVATE), "mLock");
        attachMorpho(true);
        // A stale capturing flag is left set on the Morpho peripheral, as an earlier capture would
        // leave it.
        MorphoPeripheral.capturing = true;
        synchronized (settings) {
            start(MorphoFingerprintPreviewImageActivity.class, FingerprintDeviceType.MORPHO, FingerType.RTHUMB, 3);
        }
        // Despite the stale flag, the Morpho screen still ends at its 3 s timeout with
        // OPERATION_CANCEL.
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await("onFingerprintCaptureFinished", 10000).status());

        rec.clear();
        ((AppitApplication) RuntimeEnvironment.getApplication()).initPeripheral(FingerprintDevice.FUTRONIC_LABEL, null);
        FutronicPeripheral.cancelled = true;
        synchronized (settings) {
            start(FutronicFingerprintPreviewImageActivity.class, FingerprintDeviceType.FUTRONIC, FingerType.RIFINGER, 3);
        }
        // The leftover cancel does not end this capture early; it still answers at its timeout.
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await("onFingerprintCaptureFinished", 10000).status());
    }
}
