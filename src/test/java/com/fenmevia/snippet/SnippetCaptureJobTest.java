/*
 * Tests the snippet capture started by autoCapture with ImageType.SNIPPET_CAPTURE, on a 1024x768
 * landscape mdpi screen with NATIVE graphics. The image comes either from IDCaptureModelActivity
 * fed NV21 preview frames of a drawn gray card, or, with id_open_camera N, from the Base64 image
 * put into FormData's product id. On SnippetCaptureActivity the test drags regions over
 * SnippetView, labels them in the field dialog when several fields are asked for, and presses
 * done. onSnippetImageCaptureResultAvailable then carries the text read for each field, and
 * mandatory fields, a later capture's keys and cancelling are checked.
 */
package com.fenmevia.snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.IDCaptureModelActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class SnippetCaptureJobTest {

    private static final String CALLBACK = "onSnippetImageCaptureResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Granted before every test, so no permission request comes between the screens.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A light gray card (880x560) with a name and a number printed on it. */
    static Bitmap card() {
        // The card is 880x560 with text of size 64 on baselines at y 250 and 430; the regions
        // drawn in the tests bracket these two lines.
        Bitmap card = Bitmap.createBitmap(880, 560, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(card);
        c.drawColor(Color.rgb(220, 220, 220));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setTextSize(64);
        c.drawText("JOHN SMITH", 60, 250, p);
        c.drawText("D1234567", 60, 430, p);
        return card;
    }

    /**
     * Fails the test unless the next started activity is the expected screen, and returns its
     * intent for building that screen.
     */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds the field map from pairs, each name followed by Y or N, where Y marks the field as
     * mandatory; an odd number of arguments throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private static HashMap<String, String> fields(String... nameAndMandatory) {
        HashMap<String, String> fields = new HashMap<>();
        for (int i = 0; i < nameAndMandatory.length; i += 2) fields.put(nameAndMandatory[i], nameAndMandatory[i + 1]);
        return fields;
    }

    /** Lays the snippet screen out and draws it once, as the display does. */
    private static SnippetView shown(SnippetCaptureActivity screen) {
        SnippetView view = screen.findViewById(R.id.snippet_image_view);
        // The canvas matches the view's laid-out size, so the view has drawn itself at its real
        // size before any touch arrives.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** Drags a finger over the view from one corner to the other of a region given in fractions of the image. */
    private static void drawRegion(SnippetView view, float left, float top, float right, float bottom) {
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        // Down, one move and up, 50 ms apart and sharing downTime t, make one drag; right may be
        // less than left, as the second capture drags from lower right to upper left.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left * w, top * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right * w, bottom * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, right * w, bottom * h, 0));
    }

    @Test
    public void snippetCapture_cameraRegionDrawnTextReadPerRegion() throws Exception {
        // With id_show_instruction N the next started screen must be IDCaptureModelActivity
        // itself; the only field is Name, and it is mandatory.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SNIPPET_CAPTURE,
                new JSONObject().put("id_show_instruction", "N"), null, fields("Name", "Y"));
        IDCaptureModelActivity camera = Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup().get();
        View capture = camera.findViewById(R.id.capture_img_btn);
        assertEquals(View.VISIBLE, capture.getVisibility());
        capture.performClick();
        // Robolectric's camera reports the 1280x960 preview size set here; this camera is the one
        // handed to onPreviewFrame below.
        Camera device = Camera.open();
        Camera.Parameters params = device.getParameters();
        params.setPreviewSize(1280, 960);
        device.setParameters(params);
        byte[] frame = IdCards.nv21(IdCards.turnedFrame(card()));
        // Feeds the same frame until the screen starts the next activity or 30 s pass. Each call
        // gets a fresh clone, and idleUntil lets the looper run for up to 1 s after each frame.
        long end = System.currentTimeMillis() + 30000;
        while (shadowOf(host.getApplication()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            camera.onPreviewFrame(frame.clone(), device);
            SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 1000);
        }
        SnippetCaptureActivity screen = Robolectric.buildActivity(SnippetCaptureActivity.class, next(SnippetCaptureActivity.class)).setup().get();

        // The captured image (the guide's part of the frame, 864x640) holds the card from x -9, y 40.
        SnippetView view = shown(screen);
        // Image fractions x 31..700 of 864 and y 170..310 of 640; with the card at x -9, y 40 this
        // is card x 40..709, y 130..270, around the JOHN SMITH baseline at 250.
        drawRegion(view, 31 / 864f, 170 / 640f, 700 / 864f, 310 / 640f);
        screen.findViewById(R.id.done_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 20000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("JOHN SMITH", call.result.get("Name"));
        // snippetImage carries the same string that FormData's product id holds after the capture.
        assertEquals(FormData.getProductId(), call.result.get("snippetImage"));
        assertTrue(screen.isFinishing());
    }

    /** Labels the region just drawn with a field in the dialog the screen shows. */
    private static void pick(int fieldIndex) {
        // Uses the newest dialog, so pick must follow the drawRegion that opened it; in these
        // tests index 1 gives Name and index 2 gives Number.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerField)).setSelection(fieldIndex);
        dialog.findViewById(R.id.add_btn).performClick();
    }

    @Test
    public void snippetCapture_fieldRulesLabelDialogMandatoryFieldAndCancel() throws Exception {
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SNIPPET_CAPTURE, null, null, new HashMap<>());
        // An empty field map is refused at once with INVALID_REQUEST_PARAMETER, reported on the
        // auto-capture callback, not the snippet one.
        assertEquals(ResponseStatusCode.INVALID_REQUEST_PARAMETER.getStatusCode(), rec.await("onAutoImageCaptureResultAvailable", 1000).status());

        // Without the camera the screen works on the last image; with two fields each region is labelled in a dialog.
        FormData.setProductId(ImageUtils.bitmapToBase64(card()));
        // The card becomes the stored image, and clearSnippetData drops earlier snippet data, so
        // the screen works on this card alone.
        ImageProcessingSDK.clearSnippetData();
        JSONObject noCamera = new JSONObject().put("id_open_camera", "N");
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SNIPPET_CAPTURE, noCamera, null, fields("Name", "Y", "Number", "N"));
        SnippetCaptureActivity screen = Robolectric.buildActivity(SnippetCaptureActivity.class, next(SnippetCaptureActivity.class)).setup().get();
        SnippetView view = shown(screen);
        // Card fractions x 40..620, y 360..460, around the D1234567 baseline at 430; pick(2)
        // labels this region Number.
        drawRegion(view, 40 / 880f, 360 / 560f, 620 / 880f, 460 / 560f);
        pick(2);
        // The mandatory field has no region yet: no result, the screen stays.
        screen.findViewById(R.id.done_button).performClick();
        // The toast can appear only after the looper runs, so the looper is idled until it shows,
        // for at most 20 s.
        assertTrue(SdkTestHost.idleUntil(() -> "Please select mandatory field".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(rec.last(CALLBACK));
        assertFalse(screen.isFinishing());

        // Card y 180..275, around the JOHN SMITH baseline at 250, labelled Name by pick(1).
        drawRegion(view, 40 / 880f, 180 / 560f, 620 / 880f, 275 / 560f);
        pick(1);
        screen.findViewById(R.id.done_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 20000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("JOHN SMITH", call.result.get("Name"));
        assertEquals("D1234567", call.result.get("Number"));

        // A second capture with one region answers that region only, not the previous capture's fields.
        int second = rec.mark();
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SNIPPET_CAPTURE, noCamera, null, fields("Name", "Y"));
        screen = Robolectric.buildActivity(SnippetCaptureActivity.class, next(SnippetCaptureActivity.class)).setup().get();
        // No pick follows here: with the single field Name the region is reported without
        // labelling, and y 165..300 still takes in the name line.
        drawRegion(shown(screen), 760 / 880f, 300 / 560f, 30 / 880f, 165 / 560f);
        screen.findViewById(R.id.done_button).performClick();
        call = rec.await(CALLBACK, second, 20000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("JOHN SMITH", call.result.get("Name"));
        assertFalse(call.result.keySet().toString(), call.result.containsKey("Number"));

        // Back: OPERATION_CANCEL with an empty map.
        int mark = rec.mark();
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SNIPPET_CAPTURE, noCamera, null, fields("Name", "Y"));
        Robolectric.buildActivity(SnippetCaptureActivity.class, next(SnippetCaptureActivity.class)).setup().get()
                .findViewById(R.id.back_img_button).performClick();
        call = rec.await(CALLBACK, mark, 5000);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), call.status());
        // The back button gives an empty map, not null.
        assertTrue(call.result.isEmpty());
    }
}
