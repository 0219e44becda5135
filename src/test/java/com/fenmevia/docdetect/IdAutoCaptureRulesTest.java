/*
 * Checks the auto-capture job's rules rather than its main path: quality hints that block a
 * capture, server templates that join barcode and MRZ data or read text fields, the status codes
 * for exit and a refused camera on each capture screen, and where the legacy autoCapture arguments
 * land in the launch bundle. Unlike the job test, setUp leaves the SDK uninitialized so a test can
 * first change the stub's settings and then log in with its own id. Frames are fed with a
 * caller-given time limit, so a test can also assert that no capture happened.
 */
package com.fenmevia.docdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.stubserver.ServerSettings;
import com.fenmevia.testsupport.IdCards;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Native graphics so the glare oval and the card drawings give real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdAutoCaptureRulesTest {

    private static final String CALLBACK = "onAutoImageCaptureResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // Camera granted up front; the denied-camera test revokes it itself.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // callNewIdDetection is static, so without this reset the false value set in
        // exitAndDeniedCamera would carry into later tests in the same JVM.
        ImageProcessingSDK.callNewIdDetection = true;
        server.stop();
    }

    private void initialize(String loginId) {
        // Every test must call this before starting a job; the password is shared, the login id
        // chosen per test.
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(),
                SdkTestHost.initialize(host, server.getUrl(), loginId, SdkTestHost.PASSWORD, rec).getStatusCode());
    }

    private Intent next(Class<? extends Activity> expected) {
        // Takes the next started intent off the queue and checks which screen it opens.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private IDCaptureModelActivity start(ImageType type, JSONObject options) throws Exception {
        // put adds id_show_instruction N to the caller's own options object, so the model capture
        // screen opens at once.
        ImageProcessingSDK.getInstance().autoCapture(host, type, options.put("id_show_instruction", "N"), null, null);
        return Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup().get();
    }

    /** Feeds the screen camera frames of frame until it starts a preview (true) or timeoutMillis passed (false). */
    private boolean feed(CaptureActivityBase screen, Bitmap frame, long timeoutMillis) {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(1280, 960);
        camera.setParameters(params);
        byte[] nv21 = IdCards.nv21(frame);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (shadowOf(host.getApplication()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // A copy per call so the screen cannot alter the frames that follow.
            screen.onPreviewFrame(nv21.clone(), camera);
            // Waits at most 300 ms per frame, so a 3000 ms limit sends on the order of ten frames
            // before feed gives up.
            SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 300);
        }
        // Peeks only, leaving the started intent queued for next().
        return shadowOf(host.getApplication()).peekNextStartedActivity() != null;
    }

    private JSONObject captureAndConfirm(ImageType type, JSONObject options, Bitmap card) throws Exception {
        // Asserts that a preview starts within 90 seconds of turned frames of the card.
        assertTrue(feed(start(type, options), IdCards.turnedFrame(card), 90000));
        Robolectric.buildActivity(ImagePreviewActivity.class, next(ImagePreviewActivity.class)).setup().get()
                .findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        // Cleared so a second captureAndConfirm in the same test waits for its own answer, not
        // this one.
        rec.clear();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // Returns the IDData object of the extract_data JSON, where the template test finds
        // barcode, MRZ and text fields alike.
        return new JSONObject(call.result.get("extract_data")).getJSONObject("IDData");
    }

    @Test
    public void qualityChecks_glareAndADistantCardGiveHintsAndNoCapture() throws Exception {
        initialize(SdkTestHost.LOGIN_ID);
        IDCaptureModelActivity screen = start(ImageType.FRONT, new JSONObject());
        // The hint shown in the middle of the screen, read after each failed feed.
        TextView hint = screen.findViewById(R.id.hint_message_center);

        Bitmap glaring = IdCards.card(null, null);
        Paint light = new Paint();
        light.setColor(Color.WHITE);
        // Paints a solid white oval, 640 by 440 pixels, over the card, which the screen reports as
        // glare.
        new Canvas(glaring).drawOval(120, 60, 760, 500, light);
        // Three seconds of these frames must not start a preview, and the glare hint must be left
        // showing.
        assertFalse(feed(screen, IdCards.turnedFrame(glaring), 3000));
        assertEquals(screen.getString(R.string.too_much_glare_img_capture), hint.getText().toString());

        // With turnedFrame's extra argument at 0.6 the screen asks for the card to come closer
        // instead of capturing.
        assertFalse(feed(screen, IdCards.turnedFrame(IdCards.card(null, null), 0.6f), 3000));
        assertEquals(screen.getString(R.string.move_id_closer), hint.getText().toString());
        // Neither rejected attempt ends the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void templateModes_barcodeAndMrzAreJoined_textLayoutFieldsAreRead() throws Exception {
        // The stub's settings are changed before initialize, which this test calls only after
        // adding them.
        ServerSettings settings = server.settings();
        // A residence permit whose back holds a PDF417 barcode and an MRZ; a voter card read as text.
        IdCards.addResidencePermitBack(settings);
        // A text layout for a US voter card front with a single field named Surname.
        settings.ocrLayouts.add(ServerSettings.layout("USA_VC_Front", "USA", "USA", "VC", "ID_FRONT", "", "5102", 880, 560,
                "Surname", "", 310, 88, 560, 150));
        initialize("routing_user");

        // id_type RP selects the residence permit back added above; the card carries both the
        // AAMVA barcode and the TD1 MRZ.
        JSONObject both = captureAndConfirm(ImageType.BACK, new JSONObject().put("id_country", "USA").put("id_type", "RP"),
                IdCards.card(IdCards.AAMVA, IdCards.TD1));
        // Barcode and MRZ fields come back joined in one IDData object.
        assertEquals("D1234567", both.getString("IDNumber"));
        assertEquals("ERIKSSON", both.getString("LastName_MRZ"));
        assertEquals("Y", both.getString("MRZValid_MRZ"));

        // A plain card with no barcode or MRZ, matched to the voter-card layout by id_type VC.
        JSONObject text = captureAndConfirm(ImageType.FRONT, new JSONObject().put("id_country", "USA").put("id_type", "VC"),
                IdCards.card(null, null));
        assertEquals("ERIKSSON", text.getString("Surname"));
    }

    /** The screen asked for the camera with request code 0. */
    private static void assertAskedForCamera(Activity screen) {
        // The last permission request recorded for that activity; null means it never asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(screen.getClass().getSimpleName() + " asks for the camera", asked);
        // Request code 0 and exactly the camera permission, nothing else.
        assertEquals(0, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void exitAndDeniedCamera_reachTheListenerWithTheirCodes() throws Exception {
        initialize(SdkTestHost.LOGIN_ID);
        IDCaptureModelActivity screen = start(ImageType.BACK_SECONDARY, new JSONObject());
        // Exit before any capture answers IMAGE_NOT_CAPTURED with an empty map and closes the
        // screen.
        screen.findViewById(R.id.exit_img_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), call.status());
        assertTrue(call.result.isEmpty() && screen.isFinishing());

        // Narrow listeners; the camera refused on the model screen, the Fotoapparat screen and the slanted screens.
        SdkTestHost.useListener(rec, true);
        // Revoked so the screens that check the permission find it missing and ask for it.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Each attempt takes a fresh mark just before starting and passes it to await, so the wait
        // concerns that attempt's callback.
        int mark = rec.mark();
        // The denied result is handed to the model screen directly, with request code 1.
        start(ImageType.FRONT, new JSONObject()).onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        // With the static flag off, the same autoCapture call opens
        // SkipImageProcessingPortraitActivity instead of the model screen.
        ImageProcessingSDK.callNewIdDetection = false;
        mark = rec.mark();
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.FRONT, new JSONObject().put("id_show_instruction", "N"), null, null);
        Robolectric.buildActivity(SkipImageProcessingPortraitActivity.class, next(SkipImageProcessingPortraitActivity.class)).setup().get()
                .onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        mark = rec.mark();
        // SLANTED_IMAGE_CAPTURE opens the portrait slanted screen, which must have requested the
        // camera itself before the refusal is delivered.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SLANTED_IMAGE_CAPTURE, new JSONObject().put("id_show_instruction", "N"), null, null);
        Activity slanted = Robolectric.buildActivity(SlantedIdCapturePortraitActivity.class, next(SlantedIdCapturePortraitActivity.class)).setup().get();
        assertAskedForCamera(slanted);
        slanted.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        mark = rec.mark();
        // Adding id_capture_portrait N gives the landscape slanted screen, checked the same way.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SLANTED_IMAGE_CAPTURE,
                new JSONObject().put("id_show_instruction", "N").put("id_capture_portrait", "N"), null, null);
        slanted = Robolectric.buildActivity(SlantedIdCaptureLandscapeActivity.class, next(SlantedIdCaptureLandscapeActivity.class)).setup().get();
        assertAskedForCamera(slanted);
        slanted.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, denied);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());
    }

    @Test
    public void legacyAutoCapture_argumentsReachTheirSettings() {
        initialize(SdkTestHost.LOGIN_ID);
        // (width, height, auto capture, camera grid, dark threshold, debug log, auto-capture timeout)
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.FRONT, 1000, 700, true, true, 40, true, 20);
        // This overload opens SkipImageProcessingPortraitActivity directly, with its settings in
        // the SKIP_IMAGE_PROCESSING_BUNDLE extra.
        Bundle b = next(SkipImageProcessingPortraitActivity.class).getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // The dark threshold 40 is stored under minLightThresholdKey and the timeout 20 under
        // captureBtnEnableTimingKey.
        assertEquals(40, b.getInt(SdkConfig.minLightThresholdKey));
        assertEquals(20, b.getInt(SdkConfig.captureBtnEnableTimingKey));
        // FRONT picks the front instruction drawable.
        assertEquals(R.drawable.id_front_instruction, b.getInt("INSTRUCTION_IMAGE_RES_ID"));
        // captureImageEnableKey is false even though true was passed for auto capture.
        assertFalse(b.getBoolean(SdkConfig.captureImageEnableKey));
    }
}
