/*
 * Exercises the auto-fill job end to end. getAutoFillFieldInformation reports the reader a
 * document side uses, and autoFill starts FastFillModelActivity. The test builds that screen from
 * the started intent, and film feeds it one synthesized camera frame over and over until it
 * finishes. The listener then gets the read fields as a RESULT JSON holding an IDData object, and
 * the server receives an upload containing Offline_OCR_Data. Each test starts a server,
 * initializes a host and grants the camera permission. The tests cover a licence barcode, a card
 * with both MRZ and barcode, an MRZ-only card, exit, a denied camera, and a document with no
 * template.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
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

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, so the frames built here hold a
 * card image the readers can decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoFillJobTest {

    private static final String CALLBACK = "onAutoFillResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // The camera permission is granted up front so the screen goes straight to its preview.
        // The denial case later revokes it on purpose.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the document description that both autoFill and getAutoFillFieldInformation take.
     */
    private static JSONObject document(String country, String state, String type, String side) throws Exception {
        return new JSONObject().put("id_country", country).put("id_state", state).put("id_type", type).put("id_side", side);
    }

    /** A 1280x960 sensor frame (turned 90 degrees from the screen) with the card's barcode across the screen's middle band. */
    private static Bitmap barcodeFrame(Bitmap card) {
        // The card is scaled to 704x448 and drawn at (128, 460) on a 960x1280 canvas. Since 128 +
        // 704 + 128 = 960 it is centred horizontally, and it spans rows 460 to 908. Rotating by
        // -90 gives a 1280x960 frame, matching the preview size film sets.
        Bitmap screen = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screen);
        c.drawColor(Color.rgb(30, 30, 30));
        c.drawBitmap(Bitmap.createScaledBitmap(card, 704, 448, true), 128, 460, null);
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        return Bitmap.createBitmap(screen, 0, 0, 960, 1280, turn, true);
    }

    private FastFillModelActivity start(JSONObject document) {
        ImageProcessingSDK.getInstance().autoFill(host, document, null);
        // autoFill only records an intent under Robolectric, so the screen is built from that
        // intent and checked to be FastFillModelActivity.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FastFillModelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FastFillModelActivity.class, intent).setup().get();
    }

    /** The auto-fill upload the server received (waits for it). */
    private String upload() {
        // A one-element array lets the polling lambda hand back the request it found.
        String[] found = new String[1];
        // Polls the server log for up to 20 seconds and keeps the last request that contains the
        // upload tag.
        SdkTestHost.idleUntil(() -> {
            for (String r : server.requests()) if (r.contains("<Offline_OCR_Data>")) found[0] = r;
            return found[0] != null;
        }, 20000);
        assertTrue("no upload", found[0] != null);
        return found[0];
    }

    /** Feeds the screen camera frames until it finishes. */
    private void film(FastFillModelActivity screen, Bitmap frame) {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        // The 1280x960 preview size matches the frame built by barcodeFrame, so the NV21 buffer
        // fits what the screen reads from these parameters.
        params.setPreviewSize(1280, 960);
        camera.setParameters(params);
        byte[] nv21 = IdCards.nv21(frame);
        long end = System.currentTimeMillis() + 90000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            // Each frame gets a fresh copy of the buffer, so the screen never receives the same
            // array twice. After each frame the loop idles up to 1.5 seconds for the screen to
            // finish, and it gives up after 90 seconds overall.
            screen.onPreviewFrame(nv21.clone(), camera);
            SdkTestHost.idleUntil(screen::isFinishing, 1500);
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoFill_readsTheLicenceBarcodeAndUploadsTheFields() throws Exception {
        JSONObject licenceBack = document("USA", "CA", "DL", "BACK");
        ImageProcessingSDK.getInstance().getAutoFillFieldInformation(host, licenceBack);
        RecordingListener.Call info = rec.await("onAutoFillFieldInformationAvailable", 1000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), info.status());
        // The licence back is reported under BACK as BARCODE, which decides the reader the screen
        // uses next.
        assertEquals("BARCODE", info.result.get("BACK"));

        FastFillModelActivity screen = start(licenceBack);
        film(screen, barcodeFrame(IdCards.card(IdCards.AAMVA, null)));

        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // RESULT is a JSON string. Fields read from the barcode carry the _BARCODE suffix inside
        // IDData.
        JSONObject fields = new JSONObject(call.result.get("RESULT")).getJSONObject("IDData");
        assertEquals("D1234567", fields.getString("IDNumber_BARCODE"));
        assertEquals("SMITH", fields.getString("LastName_BARCODE"));
        String upload = upload();
        // The upload carries the same IDData object as Extracted_Data.
        assertTrue(upload.contains("<Extracted_Data>{\"IDData\":{"));
        assertTrue(upload.contains("\"IDNumber_BARCODE\":\"D1234567\""));
    }

    @Test
    public void autoFill_documentWithMrzAndBarcodeReadsItsMrz() throws Exception {
        // A residence permit back is added to the server settings, then the host is initialized
        // again under the routing_user login. From a card carrying both an AAMVA barcode and a TD1
        // MRZ, the expected result is the MRZ surname.
        IdCards.addResidencePermitBack(server.settings());
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(),
                SdkTestHost.initialize(host, server.getUrl(), "routing_user", SdkTestHost.PASSWORD, rec).getStatusCode());

        FastFillModelActivity screen = start(document("USA", "", "RP", "BACK"));
        film(screen, IdCards.turnedFrame(IdCards.card(IdCards.AAMVA, IdCards.TD1)));
        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("ERIKSSON", new JSONObject(call.result.get("RESULT")).getJSONObject("IDData").getString("LastName_MRZ"));
    }

    @Test
    public void autoFill_mrzRouteExitDeniedCameraAndUnknownDocument() throws Exception {
        // An ID card whose back has an MRZ template: the MRZ is read (after the retry limit when a line stays unreadable).
        JSONObject idBack = document("USA", "", "NID", "BACK");
        ImageProcessingSDK.getInstance().getAutoFillFieldInformation(host, idBack);
        assertEquals("MRZ", rec.await("onAutoFillFieldInformationAvailable", 1000).result.get("BACK"));
        FastFillModelActivity screen = start(idBack);
        // This card has only the TD1 MRZ, with no barcode.
        film(screen, IdCards.turnedFrame(IdCards.card(null, IdCards.TD1)));
        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        JSONObject fields = new JSONObject(call.result.get("RESULT")).getJSONObject("IDData");
        assertEquals("AB1234567", fields.getString("IDNumber_MRZ"));
        assertEquals("740812", fields.getString("DateofBirth_MRZ"));
        assertTrue(upload().contains("<ID_Type>NID</ID_Type>"));

        // Exit and a refused camera end the screen with their codes.
        int mark = rec.mark();
        // The mark makes the await match only callbacks after it, so the earlier success is not
        // taken. The exit button ends the screen with OPERATION_CANCEL.
        start(idBack).findViewById(R.id.exit_img_button).performClick();
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());
        mark = rec.mark();
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The denial is set on the application and also delivered straight to
        // onRequestPermissionsResult with request code 1. The screen answers
        // PERMISSION_NOT_GRANTED.
        start(idBack).onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        // A document with no barcode or MRZ template has nothing to fill.
        mark = rec.mark();
        ImageProcessingSDK.getInstance().getAutoFillFieldInformation(host, document("USA", "TX", "DL", "FRONT"));
        call = rec.await("onAutoFillFieldInformationAvailable", mark, 1000);
        // A Texas licence front gives EMPTY_RESPONSE with an empty result map.
        assertEquals(ResponseStatusCode.EMPTY_RESPONSE.getStatusCode(), call.status());
        assertTrue(call.result.isEmpty());
    }
}
