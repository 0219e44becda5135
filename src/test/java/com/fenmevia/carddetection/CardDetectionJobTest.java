/*
 * Drives card detection end to end against a stub server: detectCard is called on a host activity
 * and the screen it starts is built with Robolectric. The outcome is read from the recording
 * listener under the onCardDetectionResultAvailable callback. One test feeds drawn camera frames
 * to the model screen and checks the read fields and the saved image. Another walks card.io's
 * manual entry form on the default screen, once confirmed and once backed out. The last covers the
 * exit button, a denied camera on both screens and a missing network. Each test starts a fresh
 * stub server and an initialization that must succeed, and stops the server afterwards.
 */
package com.fenmevia.carddetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.FormData;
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

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardDetectionJobTest {

    private static final String CALLBACK = "onCardDetectionResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The SDK launches its screen through the host, so the intent is taken from the application
     * shadow's queue of started activities; each call consumes one entry.
     */
    private Intent detectCard(JSONObject options) throws Exception {
        ImageProcessingSDK.getInstance().detectCard(host, null, options);
        return shadowOf(host.getApplication()).getNextStartedActivity();
    }

    /** The upright card (880x560): number, expiry and holder name in the bands the screen reads. */
    private static Bitmap card() {
        // Text baselines sit at 342, 420 and 484 of 560 rows, about 0.61, 0.75 and 0.86 of the
        // height. That puts the number inside the 0.52 to 0.64 band and the name inside the 0.80
        // to 0.88 band that darkPixels checks later.
        Bitmap card = Bitmap.createBitmap(880, 560, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(card);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(52);
        c.drawText("4111 1111 1111 1234", 40, 342, p);
        p.setTextSize(40);
        c.drawText("12/28", 420, 420, p);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setTextSize(36);
        c.drawText("JOHN SMITH", 40, 484, p);
        return card;
    }

    /** A 1280x960 sensor frame (the camera turned 90 degrees from the screen) holding the card in the guide. */
    private static byte[] cardFrame() {
        Matrix turn = new Matrix();
        // Turning by -90 degrees makes the card 560 wide and 880 high, matching a sensor that sits
        // a quarter turn from the portrait screen.
        turn.postRotate(-90);
        Bitmap upright = card();
        Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), turn, true);
        Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.drawColor(Color.rgb(30, 30, 30));
        // Offsets of (1280-560)/2 = 360 and (960-880)/2 = 40 centre the turned card, so it spans
        // columns 360 to 920 and rows 40 to 920.
        c.drawBitmap(turned, 360, 40, null);
        return IdCards.nv21(frame);
    }

    @Test
    public void detectCard_readsNumberExpiryAndNameFromCameraFrames() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With card_is_embossed_card set to N the SDK picks CardDetectionModelActivity, whose
        // onPreviewFrame the test then calls directly.
        Intent intent = detectCard(new JSONObject().put("card_is_embossed_card", "N"));
        assertEquals(CardDetectionModelActivity.class.getName(), intent.getComponent().getClassName());
        CardDetectionModelActivity screen = Robolectric.buildActivity(CardDetectionModelActivity.class, intent).setup().get();

        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        // The preview size is set to the frame's 1280x960, so the camera passed with each frame
        // reports the dimensions the bytes were built for.
        params.setPreviewSize(1280, 960);
        camera.setParameters(params);
        byte[] frame = cardFrame();
        long end = System.currentTimeMillis() + 60000;
        // Frames are offered until a callback arrives or 60 seconds pass, idling up to 1.5 seconds
        // after each so queued work can report. Each round gets a fresh clone of the same bytes.
        while (rec.last(CALLBACK) == null && System.currentTimeMillis() < end) {
            screen.onPreviewFrame(frame.clone(), camera);
            SdkTestHost.idleUntil(() -> rec.last(CALLBACK) != null, 1500);
        }
        RecordingListener.Call call = rec.await(CALLBACK, 1);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // The number drawn with spaces must come back as 16 digits without them; the name is
        // compared after trimming surrounding spaces.
        assertEquals("4111111111111234", call.result.get("CardNumber"));
        assertEquals("12/28", call.result.get("CardExpiryDate"));
        assertEquals("JOHN SMITH", call.result.get("CardHolderName").trim());
        assertTrue(screen.isFinishing());

        // The saved card image: upright, with the number band blurred.
        String image = call.result.get("CARD");
        // The CARD value must be the image FormData holds. Decoding it from Base64 must give a
        // landscape JPEG, that is, the card turned back upright.
        assertEquals(FormData.getCardImage(), image);
        byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(saved.getWidth() > saved.getHeight());
        // Rows 0.52 to 0.64 of the height cover the card number and must have no near-black pixel
        // after blurring. Rows 0.80 to 0.88 cover the name, which must stay dark.
        assertTrue(darkPixels(saved, 0.52f, 0.64f) == 0 && darkPixels(saved, 0.80f, 0.88f) > 0);
    }

    @Test
    public void detectCard_defaultOptions_cardIoManualEntryGivesTheTypedCard() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Runs the same flow twice, once confirming the typed card with Done and once leaving the
        // form with back. The mark limits await to callbacks made after that point.
        for (boolean confirm : new boolean[]{true, false}) {
            int mark = rec.mark();
            Intent intent = detectCard(null);
            assertEquals(CardDetectionActivity.class.getName(), intent.getComponent().getClassName());
            CardDetectionActivity screen = Robolectric.buildActivity(CardDetectionActivity.class, intent).setup().get();
            // card.io's scanner can't load its native library here: it opens its manual entry form
            Intent scan = shadowOf(screen).getNextStartedActivity();
            Activity cardIo = Robolectric.buildActivity(CardIOActivity.class, scan).setup().get();
            Intent entry = shadowOf(cardIo).getNextStartedActivity();
            Activity form = Robolectric.buildActivity(DataEntryActivity.class, entry).setup().get();
            ((EditText) form.findViewById(100)).setText("4111111111111111");
            ((EditText) form.findViewById(101)).setText("12/28");
            ((EditText) form.findViewById(102)).setText("JOHN SMITH");
            if (confirm) clickDone(form.getWindow().getDecorView());
            else form.onBackPressed();
            // Activities built separately with Robolectric are not linked, so each result is
            // handed back by hand: the form's result goes to card.io, then card.io's result goes
            // to the detection screen.
            shadowOf(cardIo).receiveResult(entry, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            shadowOf(screen).receiveResult(scan, shadowOf(cardIo).getResultCode(), shadowOf(cardIo).getResultIntent());
            RecordingListener.Call call = rec.await(CALLBACK, mark, 5000);
            assertTrue(screen.isFinishing());
            if (confirm) {
                assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
                assertEquals("4111111111111111", call.result.get("CardNumber"));
                assertEquals("12/28", call.result.get("CardExpiryDate"));
                assertEquals("JOHN SMITH", call.result.get("CardHolderName"));
            } else {
                // Backing out of the form must give IMAGE_NOT_CAPTURED with an empty result map.
                assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), call.status());
                assertTrue(call.result.isEmpty());
            }
        }
    }

    /** Clicks the form's Done button. */
    private static boolean clickDone(View view) {
        // Searches the view tree depth first for a Button labelled Done and returns what its
        // performClick returns; it gives false when no such button exists.
        if (view instanceof Button && "Done".contentEquals(((Button) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickDone(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** The number of near-black pixels in a band of rows, given as fractions of the height. */
    private static int darkPixels(Bitmap b, float top, float bottom) {
        int n = 0;
        // Rows run from the floor of height times top up to, but not including, height times
        // bottom. Only the low byte, the blue channel, is compared against 60, which is enough for
        // the black text on white used here.
        for (int y = (int) (b.getHeight() * top); y < b.getHeight() * bottom; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if ((b.getPixel(x, y) & 0xff) < 60) n++;
            }
        }
        return n;
    }

    @Test
    public void detectCard_exitDeniedCameraAndNoNetworkGiveTheirCodes() throws Exception {
        SdkTestHost.useListener(rec, true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionModelActivity screen = Robolectric.buildActivity(CardDetectionModelActivity.class,
                detectCard(new JSONObject().put("card_is_embossed_card", "N"))).setup().get();
        // Pressing exit on the model screen must answer IMAGE_NOT_CAPTURED with no fields and must
        // close the screen.
        screen.findViewById(R.id.exit_img_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), call.status());
        assertTrue(call.result.isEmpty());
        assertTrue(screen.isFinishing());

        // Default options with the camera refused: the embossed-card screen asks, and answers before card.io starts.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = detectCard(null);
        assertEquals(CardDetectionActivity.class.getName(), intent.getComponent().getClassName());
        int mark = rec.mark();
        CardDetectionActivity embossed = Robolectric.buildActivity(CardDetectionActivity.class, intent).setup().get();
        // The embossed-card screen asks for the camera with request code 0, and a denial delivered
        // under that code must report PERMISSION_NOT_GRANTED.
        assertEquals(0, shadowOf(embossed).getLastRequestedPermission().requestCode);
        embossed.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        mark = rec.mark();
        screen = Robolectric.buildActivity(CardDetectionModelActivity.class,
                detectCard(new JSONObject().put("card_is_embossed_card", "N"))).setup().get();
        // The model screen's own camera request uses code 1, and a denial there must give the same
        // status.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        // The SDK's own checks answer the host's listener.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(ConnectivityManager.class);
        // With no active network, the no-argument detectCard must answer NO_INTERNET_CONNECTIVITY
        // through the listener within one second.
        shadowOf(cm).setActiveNetworkInfo(null);
        mark = rec.mark();
        ImageProcessingSDK.getInstance().detectCard(host);
        assertEquals(ResponseStatusCode.NO_INTERNET_CONNECTIVITY.getStatusCode(), rec.await(CALLBACK, mark, 1000).status());
    }
}
