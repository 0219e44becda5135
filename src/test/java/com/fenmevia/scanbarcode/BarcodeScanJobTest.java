/*
 * Drives ImageProcessingSDK.scanBarcode under Robolectric, with a local server and a
 * RecordingListener set up before each test, and checks what reaches onScanBarcodeFinished. One
 * path goes through BarcodeScannerActivity, which starts a zxing capture screen (portrait or
 * landscape) for a result and turns the returned intent into content, format and a Base64 image.
 * The other goes through MLkitBarcodeScannerActivity, which reads bitmaps given to
 * Fotoapparat.setFrameSource. Frames are built here from zxing-encoded codes drawn on white
 * 640x480 bitmaps, and turned into NV21 bytes when a capture screen's decoder needs raw data.
 */
package com.fenmevia.scanbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.acquisitionapp.scan.BarcodeDecoder;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;
import com.fenmevia.testsupport.YuvImageJpeg;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import io.fotoapparat.Fotoapparat;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvImageJpeg.class)
public class BarcodeScanJobTest {

    /**
     * Every scan in these tests reports to this listener method, and rec.await looks calls up by
     * it.
     */
    private static final String CALLBACK = "onScanBarcodeFinished";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    /**
     * Keeps every listener call of a test in order; later steps take mark() so that await only
     * returns a call made after that point.
     */
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // initialize must succeed before any scanBarcode call, and it registers rec as the
        // listener for the test.
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
    }

    @After
    public void tearDown() {
        server.stop();
        // The frame source is global to Fotoapparat, so the bitmaps from the frame-scanner test
        // are dropped here; the cast selects the File overload for the null.
        Fotoapparat.setFrameSource((java.io.File) null);
    }

    /** A white 640x480 sensor frame holding, in its middle, the barcode zxing draws, turned by the given degrees. */
    private static Bitmap barcodeFrame(BarcodeFormat format, String content, int w, int h, int degrees) throws Exception {
        // The matrix can come out larger than w x h when the code needs more room, so its real
        // size is read back from m below.
        BitMatrix m = new MultiFormatWriter().encode(content, format, w, h);
        Bitmap code = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                code.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        // filter=true smooths the turn; with -90 a 400x120 code becomes a 120x400 bitmap.
        code = Bitmap.createBitmap(code, 0, 0, code.getWidth(), code.getHeight(), turn, true);
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // Centres the code, e.g. a 400x400 QR code is drawn at (640-400)/2 = 120, (480-400)/2 =
        // 40.
        new Canvas(frame).drawBitmap(code, (640 - code.getWidth()) / 2f, (480 - code.getHeight()) / 2f, null);
        return frame;
    }

    /** The NV21 bytes of a gray frame: its luminance, neutral colour. */
    private static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        // NV21 is w*h luminance bytes followed by w*h/2 interleaved chroma bytes, so 640x480 needs
        // 460800 bytes; the fill sets every chroma byte to 128.
        byte[] out = new byte[w * h * 3 / 2];
        Arrays.fill(out, w * h, out.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Takes the blue channel as the luminance, which equals the gray level only
                // because these frames hold black, white and the grays from smoothing, where red,
                // green and blue are equal.
                out[y * w + x] = (byte) (b.getPixel(x, y) & 0xff);
            }
        }
        return out;
    }

    /**
     * Starts a scan with the given portrait flag and prompt, then builds the
     * BarcodeScannerActivity that call launched. By the time setup() returns, the screen has
     * either asked for the camera or started its capture screen, and the tests read which.
     */
    private BarcodeScannerActivity scan(boolean portrait, String instruction) {
        ImageProcessingSDK.getInstance().scanBarcode(host, null, portrait, instruction);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
    }

    @Test
    public void scanBarcode_captureScreenDecodesFrameAndListenerGetsContentFormatImage() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeScannerActivity scanner = scan(true, "Scan");
        // The capture screen is started for a result, so its answer is passed back by hand with
        // receiveResult further down.
        ShadowActivity.IntentForResult started = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerViewPortrait.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Scan", started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        CaptureActivity capture = Robolectric.buildActivity(BarcodeScannerViewPortrait.class, started.intent).setup().get();

        // A camera frame with a QR code, decoded by the capture screen's own decoder and handed to its callback.
        byte[] frame = nv21(barcodeFrame(BarcodeFormat.QR_CODE, "FENMEVIA-12345", 400, 400, 0));
        // The source is the whole 640x480 NV21 frame with rotation 90, and the crop covers all of
        // it, so the decoder sees the full picture.
        SourceData source = new SourceData(frame, 640, 480, ImageFormat.NV21, 90);
        source.setCropRect(new Rect(0, 0, 640, 480));
        DecoratedBarcodeView view = capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        // Decodes with the decoder factory of the capture screen's own view, with no hints, so the
        // result comes from the decoder set up for that screen.
        com.google.zxing.Result decoded = view.getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>()).decode(source.createSource());
        // Reaches the CaptureManager held privately by CaptureActivity, and its callback, by
        // reflection, then hands that callback the decoded result. This depends on the field names
        // capture and callback inside the zxing-android-embedded library.
        Field f = CaptureActivity.class.getDeclaredField("capture");
        f.setAccessible(true);
        Field cb = CaptureManager.class.getDeclaredField("callback");
        cb.setAccessible(true);
        ((BarcodeCallback) cb.get(f.get(capture))).barcodeResult(new BarcodeResult(decoded, source));
        // The callback makes the capture screen finish; the looper runs until it is finishing, for
        // at most 5 s, before its result code and intent are read.
        SdkTestHost.idleUntil(capture::isFinishing, 5000);
        // Delivers the capture screen's result to the scanner as the system would on returning
        // from an activity started for a result.
        shadowOf(scanner).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("FENMEVIA-12345", call.result.get("content"));
        assertEquals("QR_CODE", call.result.get("format"));
        byte[] png = Base64.decode(call.result.get("defaultBarcodeImage"), Base64.DEFAULT);
        // The returned image is decoded again with the app's own BarcodeDecoder and must still
        // give the scanned text.
        assertEquals("FENMEVIA-12345", new BarcodeDecoder().decode(BitmapFactory.decodeByteArray(png, 0, png.length)).getText());
        assertTrue(scanner.isFinishing());
        // buildXml is static and still answers after the scanner has finished; only the start is
        // compared, because the Base64 image follows.
        assertTrue(BarcodeScannerActivity.buildXml().startsWith(
                "<BarCode_Data><BarCode_Type>QR_CODE</BarCode_Type><BarCode_Content>FENMEVIA-12345</BarCode_Content><BarCode_Image>"));
    }

    @Test
    public void scanBarcode_cameraFramesDecodedOnTheScannerScreen() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Held upright, the phone's sensor sees the bar code turned on its side.
        Bitmap empty = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.WHITE);
        // A blank frame comes first and the code frame second, so success means the screen kept
        // reading past a frame with nothing on it.
        Fotoapparat.setFrameSource(Arrays.asList(empty, barcodeFrame(BarcodeFormat.CODE_128, "ID-4711", 400, 120, -90)));
        ImageProcessingSDK.getInstance().scanBarcode(host, null);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        // setup() starts the screen reading frames; the result arrives on the listener later,
        // hence the 20 s wait below.
        MLkitBarcodeScannerActivity screen = Robolectric.buildActivity(MLkitBarcodeScannerActivity.class, intent).setup().get();

        RecordingListener.Call call = rec.await(CALLBACK, 20000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("ID-4711", call.result.get("content"));
        assertEquals("CODE_128", call.result.get("format"));
        byte[] jpeg = Base64.decode(call.result.get("defaultBarcodeImage"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved image is taller than wide, so the screen turned the frame back from the
        // sensor's sideways view before encoding it.
        assertTrue(image.getHeight() > image.getWidth());
        // The frame scanner also fills the static barcodeContent field of BarcodeScannerActivity.
        assertEquals("ID-4711", BarcodeScannerActivity.barcodeContent);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanBarcode_cancelEmptyResultAndDeniedCameraGiveTheirCodes() throws Exception {
        // Registers rec again through SdkTestHost.useListener with true, so every result in this
        // test reaches it that way.
        SdkTestHost.useListener(rec, true);
        // Scanner screen: without the camera it asks for it; a refusal gives PERMISSION_NOT_GRANTED.
        BarcodeScannerActivity scanner = scan(false, "show_default");
        // With no camera permission yet, setup() asks for it, which Robolectric records as an
        // activity started for a result with the permission-request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(scanner).getNextStartedActivityForResult().intent.getAction());
        scanner.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        RecordingListener.Call call = rec.await(CALLBACK, 5000);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), call.status());
        // A refusal gives a null result, unlike the frame scanner's back button further down,
        // which gives an empty map.
        assertNull(call.result);
        assertTrue(scanner.isFinishing());

        // Granting on the application lets the next scanner skip the request and go straight to
        // its capture screen.
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner = scan(false, "show_default");
        ShadowActivity.IntentForResult started = shadowOf(scanner).getNextStartedActivityForResult();
        // portrait false selects the landscape capture screen, and the prompt show_default is
        // replaced by the app's barcode_scan string.
        assertEquals(BarcodeScannerViewLandscape.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(scanner.getString(R.string.barcode_scan), started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // Marks the calls recorded so far, so the await below cannot return the earlier
        // PERMISSION_NOT_GRANTED call.
        int mark = rec.mark();
        shadowOf(scanner).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        // Content without the scan image.
        scanner = scan(true, "#IDM#Hold");
        started = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerViewPortrait.class.getName(), started.intent.getComponent().getClassName());
        // The #IDM# prefix is cut off, leaving Hold as the prompt shown.
        assertEquals("Hold", started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        mark = rec.mark();
        shadowOf(scanner).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "X1").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // A RESULT_OK intent with content X1 and a format but no image gives EMPTY_RESPONSE, not
        // SUCCESS.
        assertEquals(ResponseStatusCode.EMPTY_RESPONSE.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());

        // Frame scanner: back button, then a refused camera.
        ImageProcessingSDK.getInstance().scanBarcode(host, null);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        mark = rec.mark();
        MLkitBarcodeScannerActivity screen = Robolectric.buildActivity(MLkitBarcodeScannerActivity.class, intent).setup().get();
        // The back button ends the frame scan with OPERATION_CANCEL.
        screen.findViewById(R.id.back_button).performClick();
        call = rec.await(CALLBACK, mark, 5000);
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), call.status());
        assertTrue(call.result.isEmpty());
        mark = rec.mark();
        // A fresh screen is built from the same intent because the previous one is finishing; the
        // refusal goes straight to onRequestPermissionsResult.
        screen = Robolectric.buildActivity(MLkitBarcodeScannerActivity.class, intent).setup().get();
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, mark, 5000).status());
    }
}
