/*
 * Calls FutronicDeviceController.grabBitmapNow directly against the Futronic Scanner. setUp fixes
 * the settings: a one-second device timeout, an NFIQ threshold of 3 in SdkConfig.maxRetries, a
 * minimum image size of 20 in SdkConfig.compressionQuality, and the web cancel flag off. The tests
 * check that an image rated worse than the threshold, or not larger than the minimum size, is
 * refused. They also check that a grab ends at the timeout or on cancel, and that initPeripheral
 * picks the peripheral class from a reader label, or none for an unknown label. tearDown clears
 * the Scanner's finger image.
 */
package com.fenmevia.peripheral.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.fingerprintcapture.FingerprintDevice;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.peripheral.impl.futronic.FutronicCapture;
import com.fenmevia.peripheral.impl.futronic.FutronicDeviceController;
import com.fenmevia.peripheral.impl.futronic.FutronicPeripheral;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintScanner;
import com.fenmevia.peripheral.impl.morpho.MorphoPeripheral;
import com.fenmevia.prefs.SecurePrefs;
import com.fenmevia.testsupport.FingerImages;
import com.futronictech.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the reader jobs rest on: NFIQ and minimum-size checks, timeout and cancel, device choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppitApplication.class)
public class FingerprintReaderRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private FutronicDeviceController reader;

    @Before
    public void setUp() {
        // The timeout is stored as the string "1", and the timing check below expects a grab to
        // last about one second.
        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "1");
        SdkConfig.maxRetries = 3;           // NFIQ threshold
        SdkConfig.compressionQuality = 20;  // minimum image size, KB
        // The cancel flag starts off, so a grab without a finger can only end at the timeout.
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", false, app);
        // A new controller per test, built after the settings above are in place.
        reader = new FutronicDeviceController(app);
    }

    @After
    public void tearDown() {
        Scanner.setFingerImage(null);
    }

    @Test
    public void onlyImagesWithinTheNfiqThresholdAndAboveTheMinimumSizeAreTaken() {
        // Faint ridges rate worse than the threshold (NFIQ above 3), so no bitmap is returned.
        Scanner.setFingerImage(FingerImages.ridges(320, 480, 114, 142, 0), 320, 480);   // faint ridges
        assertNull(reader.grabBitmapNow());
        assertTrue("NFIQ " + FutronicCapture.nfiqValue, FutronicCapture.nfiqValue > 3);

        Scanner.setFingerImage(FingerImages.finger(320, 480), 320, 480);
        assertNotNull(reader.grabBitmapNow());
        assertTrue("NFIQ " + FutronicCapture.nfiqValue, FutronicCapture.nfiqValue <= 3);
        // indexY holds the size measured for the image just taken, which here is above the minimum
        // of 20.
        assertTrue(SdkConfig.indexY > 20);

        // With the minimum set equal to the measured size, the same image is refused, so the size
        // must be strictly greater than the minimum.
        SdkConfig.compressionQuality = SdkConfig.indexY;   // the same image no longer exceeds the minimum
        assertNull(reader.grabBitmapNow());
    }

    @Test
    public void captureEndsAtTheTimeoutOrOnCancel() {
        long start = System.currentTimeMillis();
        assertNull(reader.grabBitmapNow());   // no finger
        long took = System.currentTimeMillis() - start;
        assertEquals(1, SdkConfig.counterZ);
        // The 1000 to 3000 ms window allows for scheduling delay around the one-second timeout.
        assertTrue("took " + took, took >= 1000 && took < 3000);

        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", true, app);
        assertNull(reader.grabBitmapNow());
        // With the cancel flag set, the grab also returns null, and counterZ then reads 12 instead
        // of 1.
        assertEquals(12, SdkConfig.counterZ);
    }

    @Test
    public void theReaderLabelChoosesThePeripheral() {
        AppitApplication application = (AppitApplication) app;
        // Each known label replaces the current peripheral with its own class.
        application.initPeripheral(FingerprintDevice.FUTRONIC_LABEL, null);
        assertTrue(application.getPeripheral() instanceof FutronicPeripheral);
        application.initPeripheral(FingerprintDevice.IB_WATSON_LABEL, null);
        assertTrue(application.getPeripheral() instanceof WatsonMiniFingerprintScanner);
        application.initPeripheral(FingerprintDevice.MORPHO_LABEL, null);
        assertTrue(application.getPeripheral() instanceof MorphoPeripheral);
        // An unknown label leaves no peripheral at all, clearing the Morpho one set just before.
        application.initPeripheral("Eikon Touch 510", null);
        assertNull(application.getPeripheral());
    }
}
