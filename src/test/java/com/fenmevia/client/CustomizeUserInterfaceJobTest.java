/*
 * Checks that customizeUserInterface settings and host labels reach the SDK. The JSON form is read
 * back through the bundle that scanBarcode hands its screen and through getLabelForKey. The
 * flag-and-alignment forms are read back through ImageProcessingSDK's static fields. Results come
 * from the recording listener under onCustomizeUserInterfaceResultAvailable, and setUp initializes
 * against a fresh stub server that tearDown stops.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CustomizeUserInterfaceJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();
    private ImageProcessingSDK sdk;

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        SdkTestHost.initialize(host, server.getUrl(), rec);
        sdk = ImageProcessingSDK.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hostSettingsAndLabelsReachTheScreens() throws Exception {
        // The barcode section sets two screen settings and one label in one call: max image size
        // 300 and portrait off must show up in the next barcode screen's bundle.
        sdk.customizeUserInterface(new JSONObject("{\"barcode\":{\"configuration\":{\"barcode_capture_portrait\":\"N\","
                + "\"barcode_max_image_size\":\"300\"},\"labels\":{\"job_barcode_hint\":\"Hold still\"}}}"));
        assertEquals(300, barcodeScreenSettings().getInt("BARCODE_MAX_IMAGE_SIZE"));
        assertFalse(barcodeScreenSettings().getBoolean("BARCODE_CAPTURE_PORTRAIT", true));
        assertEquals("Hold still", ImageProcessingSDK.getLabelForKey("job_barcode_hint"));

        // an unreadable JSON leaves the customisation as it was; an empty one goes back to the defaults
        sdk.customizeUserInterface("{\"barcode\":");
        // The rejection is reported through the listener as INVALID_REQUEST_PARAMETER, and the
        // size read right after must still be 300.
        assertEquals(ResponseStatusCode.INVALID_REQUEST_PARAMETER.getStatusCode(),
                rec.last("onCustomizeUserInterfaceResultAvailable").status());
        assertEquals(300, barcodeScreenSettings().getInt("BARCODE_MAX_IMAGE_SIZE"));
        sdk.customizeUserInterface("{}");
        assertEquals(500, barcodeScreenSettings().getInt("BARCODE_MAX_IMAGE_SIZE"));

        // the host's own labels, per language
        HashMap<String, String> english = new HashMap<>(), spanish = new HashMap<>();
        english.put("job_label", "Take a photo");
        spanish.put("job_label", "Tome una foto");
        // initializeLabels takes the English map first and the Spanish one second. Which map
        // getLabelForKey uses follows the language given at initialization, so switching takes a
        // new initializeAsync.
        sdk.initializeLabels(english, spanish);
        assertEquals("Take a photo", ImageProcessingSDK.getLabelForKey("job_label"));
        initializeIn("es");
        assertEquals("Tome una foto", ImageProcessingSDK.getLabelForKey("job_label"));
        // Initializes again in English before the test ends, so the language held by the SDK does
        // not stay Spanish.
        initializeIn("en");
    }

    @Test
    public void placementFormsAnswerTheirListenerAndKeepAlignments() {
        SdkTestHost.useListener(rec, true);
        // The three strings of this long form land in idTitleAlignment, idHintMsgAlignment and
        // idTitleImgMsgAlignment, as the later assertions read Bottom, Top and Center back.
        sdk.customizeUserInterface(true, false, true, false, true, false, true, false,
                "Bottom", false, "Top", true, "Center", false, sdk);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), rec.last("onCustomizeUserInterfaceResultAvailable").status());
        assertEquals("Bottom", ImageProcessingSDK.idTitleAlignment);
        assertTrue(ImageProcessingSDK.hideIdCaptureHintMsg);
        assertTrue(ImageProcessingSDK.isFdTitleOnTop());

        // the header/footer form: flags placed, colours are no alignments
        rec.clear();
        // After this call, the FD title on top reads false and the title image on top reads true.
        // The three alignments must keep Bottom, Top and Center from the previous call.
        sdk.customizeUserInterface(false, false, true, true, "FFFFFF", "000000", "487D95");
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), rec.last("onCustomizeUserInterfaceResultAvailable").status());
        assertFalse(ImageProcessingSDK.isFdTitleOnTop());
        assertTrue(ImageProcessingSDK.isFdTitleImageOnTop());
        assertEquals("Bottom", ImageProcessingSDK.idTitleAlignment);
        assertEquals("Top", ImageProcessingSDK.idHintMsgAlignment);
        assertEquals("Center", ImageProcessingSDK.idTitleImgMsgAlignment);
        assertFalse(ImageProcessingSDK.hideIdCaptureHintMsg);
        sdk.customizeUserInterface(false, false, true, false, true, false, true, false, "Top", false, "Center", false, "Bottom", false, sdk);

        // not initialized
        SdkTestHost.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, "not_the_password", rec);
        SdkTestHost.useListener(rec, true);
        sdk.customizeUserInterface(false, false, true, true, "FFFFFF", "000000", "487D95");
        assertEquals(ResponseStatusCode.INITIALIZATION_REQUIRED.getStatusCode(), rec.last("onCustomizeUserInterfaceResultAvailable").status());
    }

    /** The settings scanBarcode hands its screen. */
    private Bundle barcodeScreenSettings() {
        // Each call starts a new barcode screen and takes its intent off the started-activity
        // queue, so every read sees the settings current at that moment.
        sdk.scanBarcode(host, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBundleExtra("BARCODE_SCAN_BUNDLE");
    }

    private void initializeIn(String language) {
        // Runs initialization in the given language and waits for the background work to finish
        // before any label is read.
        ImageProcessingSDK.initializeAsync(host, server.getUrl(), SdkTestHost.LOGIN_ID, SdkTestHost.PASSWORD,
                SdkTestHost.MERCHANT_ID, SdkTestHost.PRODUCT_ID, SdkTestHost.PRODUCT_NAME, language, false, false);
        SdkTestHost.waitForBackground(SdkTestHost.TIMEOUT_MILLIS);
    }
}
