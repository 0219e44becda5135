/*
 * Tests captureSignature through CaptureSignatureActivity under Robolectric, with NATIVE graphics
 * so the saved pad image has real pixels. Strokes are made from touch events on the pad view. The
 * save button either shows the signature_msg toast for an empty or cleared pad, or reports
 * onCaptureSignatureFinished with a Base64 JPEG under SignatureImage. The pen colour option, the
 * image's width and pixels, the static signature XML and the back arrow's OPERATION_CANCEL are
 * checked.
 */
package com.fenmevia.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        int status = SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), status);
        // FormData's setter is static, so whatever an earlier test stored is emptied before each
        // test.
        FormData.setSignatureImage("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the capture through the SDK with the given options (null is passed by the cancel
     * test) and builds the screen that call launched.
     */
    private CaptureSignatureActivity open(JSONObject options) {
        ImageProcessingSDK.getInstance().captureSignature(host, options);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(CaptureSignatureActivity.class, intent).setup().get();
    }

    /**
     * One horizontal stroke at height y: down at x 20, a move every 20 px from 40 to 200 with
     * event time t+x, and up at 200 at t+220. All events share downTime t, so the pad sees them as
     * one gesture.
     */
    private static void stroke(View pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 200; x += 20) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 200, y, 0));
    }

    @Test
    public void captureSignature_drawnStrokesInPenColourReachListenerAndLaterRequests() throws Exception {
        // The colour is given as FF0000 without a leading #, and the ink check below expects it to
        // be read as red.
        CaptureSignatureActivity screen = open(new JSONObject().put("signature_text_color", "FF0000"));
        View pad = screen.findViewById(R.id.signature_view);

        // Empty pad: a message, no result.
        screen.findViewById(R.id.save_sign).performClick();
        assertEquals(screen.getString(R.string.signature_msg), ShadowToast.getTextOfLatestToast());
        // Cleared strokes count as empty again.
        stroke(pad, 60);
        screen.findViewById(R.id.clear_pad).performClick();
        ShadowToast.reset();
        screen.findViewById(R.id.save_sign).performClick();
        assertEquals(screen.getString(R.string.signature_msg), ShadowToast.getTextOfLatestToast());
        // last returns null because nothing was recorded, so neither empty save reported a result.
        assertNull(rec.last("onCaptureSignatureFinished"));

        // Six strokes at y 100, 102, … 110 give a band of ink about 10 px thick around the pixel
        // sampled at y 105.
        for (int y = 100; y <= 110; y += 2) {
            stroke(pad, y);
        }
        screen.findViewById(R.id.save_sign).performClick();
        RecordingListener.Call call = rec.await("onCaptureSignatureFinished", SdkTestHost.TIMEOUT_MILLIS);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertTrue(screen.isFinishing());

        byte[] jpeg = Base64.decode(call.result.get("SignatureImage"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The image is as wide as the pad view, so the pad coordinates used for the strokes can be
        // used for the pixel checks.
        assertEquals(pad.getWidth(), image.getWidth());
        int inked = image.getPixel(120, 105), blank = image.getPixel(120, 30), cleared = image.getPixel(120, 60);
        // Red above 180 and green below 100 allow for JPEG blurring the colour, instead of
        // requiring exactly FF0000.
        assertTrue("red ink " + Integer.toHexString(inked), (inked >> 16 & 0xff) > 180 && (inked >> 8 & 0xff) < 100);
        // Each pixel is compared as one 24-bit number against 0xf0f0f0, so this mainly bounds the
        // red channel, at y 30 (never drawn) and y 60 (cleared).
        assertTrue("white paper " + Integer.toHexString(blank), (blank & 0xffffff) > 0xf0f0f0 && (cleared & 0xffffff) > 0xf0f0f0);

        // The XML wraps exactly the Base64 string the listener received.
        assertEquals("<Signature_Data><Signature_Image>" + call.result.get("SignatureImage")
                + "</Signature_Image></Signature_Data>", CaptureSignatureActivity.buildSignatureXml());
    }

    @Test
    public void captureSignature_backArrowCancelsThroughNarrowListener() {
        SdkTestHost.useListener(rec, true);
        CaptureSignatureActivity screen = open(null);
        screen.findViewById(R.id.back_img_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureSignatureFinished", SdkTestHost.TIMEOUT_MILLIS);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), call.status());
        assertTrue(call.result.isEmpty());
        assertTrue(screen.isFinishing());
        // With the stored image emptied in setUp and nothing saved, buildSignatureXml gives an
        // empty string rather than empty tags.
        assertEquals("", CaptureSignatureActivity.buildSignatureXml());
    }
}
