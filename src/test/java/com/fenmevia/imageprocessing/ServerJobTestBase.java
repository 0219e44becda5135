package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Shared part of the server job tests: the server stand-in, a host activity with the SDK initialized
 * against it, a RecordingListener, and helpers to put captured data into the session and to run the
 * SDK screen a job starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerJobTestBase {

    static final long WAIT = SdkTestHost.TIMEOUT_MILLIS;
    static final int OK = 0;

    ImageProcessingServerStub server;
    AppCompatActivity host;
    final RecordingListener rec = new RecordingListener();
    ImageProcessingSDK sdk;

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(OK, SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        sdk = ImageProcessingSDK.getInstance();
        sdk.deleteData();                        // what earlier tests of this JVM left in the session
        rec.clear();
    }

    @After
    public void tearDown() {
        if (sdk != null) sdk.deleteData();
        GeoLocation.setLatitude("");
        GeoLocation.setLongitude("");
        for (ProcessingStateRegistry.Step step : ProcessingStateRegistry.Step.values()) {
            ProcessingStateRegistry.markIncomplete(step);
        }
        server.stop();
    }

    static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Hands the captured images to the SDK the way a host does (setImages). */
    void setImages(Object... typeAndImage) {
        HashMap<String, String> images = new HashMap<>();
        for (int i = 0; i < typeAndImage.length; i += 2) {
            images.put(typeAndImage[i].toString(), (String) typeAndImage[i + 1]);
        }
        sdk.setImages(images);
    }

    /** Builds the SDK screen the job started, as Android would. */
    void start(Class<? extends Activity> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(screen, intent).setup();
    }

    /** Builds the SDK screen the job started and waits for the callback. */
    RecordingListener.Call run(Class<? extends Activity> screen, String callback) {
        start(screen);
        return done(callback);
    }

    /** Waits for the job's callback and checks that the SDK reported success. */
    RecordingListener.Call done(String callback) {
        RecordingListener.Call call = rec.await(callback, WAIT);
        assertEquals(call.toString(), OK, call.status());
        return call;
    }

    String lastRequest() {
        List<String> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    static FingerprintRecord finger(String template) {
        return new FingerprintRecord(template, "RIGHT_THUMB", "1", "MSO1300", "SN1", "WSQ");
    }

    /** A customer the server keeps: processImage with final submit (service 20) and a customer number. */
    Map<String, String> saveCustomer(String number) throws Exception {
        setImages(ImageType.FRONT, png(60, 40), ImageType.BACK, png(50, 30));
        FormData.addFingerprintTemplate("RIGHT_THUMB", finger("template-of-right-thumb"));
        sdk.processImage(host, "USA", "CA", IdType.DRIVERS_LICENSE,
                new JSONObject().put("Service_ID", "20").put("Unique_Customer_Number", number), true, true);
        return run(ImageProcessingUploadActivity.class, "onImageProcessingResultAvailable").result;
    }
}
