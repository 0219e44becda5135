package com.fenmevia.testsupport;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.Response;
import com.fenmevia.stubserver.ImageProcessingServerStub;

import org.robolectric.Robolectric;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test host for job tests: starts the server stand-in, builds a host AppCompatActivity under
 * Robolectric and initializes the SDK against the stand-in, idling the main looper until the
 * init listener fires.
 *
 * <pre>
 *   server = SdkTestHost.startServer();               // server.stop() in @After
 *   AppCompatActivity host = SdkTestHost.buildHost();
 *   RecordingListener rec = new RecordingListener();
 *   Response r = SdkTestHost.initialize(host, server.getUrl(), rec);   // SUCCESS expected
 *   ImageProcessingSDK.getInstance().captureSignature(host, ...);
 *   rec.await("onCaptureSignatureFinished", 10000);
 * </pre>
 */
@SuppressWarnings("deprecation")
public final class SdkTestHost {

    /** The stand-in server's default account (ServerSettings). */
    public static final String LOGIN_ID = "demo_user";
    public static final String PASSWORD = "demo_password";
    public static final String MERCHANT_ID = "demo_merchant";
    public static final int PRODUCT_ID = 1;
    public static final String PRODUCT_NAME = "Identity_Validation_and_Face_Matching";
    public static final long TIMEOUT_MILLIS = 20000;

    private SdkTestHost() {
    }

    public static ImageProcessingServerStub startServer() {
        return ImageProcessingServerStub.start();
    }

    public static AppCompatActivity buildHost() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Makes rec the SDK's only listener: the all-in-one ImageProcessingResponseListener, or with
     * narrow=true the SDK response listener (narrow client.*Listener casts). Drops a listener an
     * earlier test left in the SDK's static state.
     */
    public static ImageProcessingSDK useListener(RecordingListener rec, boolean narrow) {
        ImageProcessingSDK sdk = ImageProcessingSDK.getInstance();
        sdk.setImageProcessingResponseListener(narrow ? null : rec.asResponseListener());
        sdk.setSDKResponseListener(narrow ? rec.asSdkListener() : null);
        return sdk;
    }

    /** initializeAsync with the default account (all-in-one listener), as initialize(.., LOGIN_ID, PASSWORD). */
    public static Response initialize(Activity host, String url, RecordingListener rec) {
        return initialize(host, url, LOGIN_ID, PASSWORD, rec);
    }

    /**
     * Sets rec as the listener, calls initializeAsync(host, url, loginId, password, MERCHANT_ID,
     * PRODUCT_ID, PRODUCT_NAME, "en", debug off, GPS off), waits for onInitializationResultAvailable
     * and then for the background tasks it started (model and template downloads). Returns the
     * Response the listener received.
     */
    public static Response initialize(Activity host, String url, String loginId, String password, RecordingListener rec) {
        useListener(rec, false);
        int mark = rec.mark();
        ImageProcessingSDK.initializeAsync(host, url, loginId, password, MERCHANT_ID, PRODUCT_ID, PRODUCT_NAME,
                "en", false, false);
        Response response = rec.await("onInitializationResultAvailable", mark, TIMEOUT_MILLIS).response;
        waitForBackground(TIMEOUT_MILLIS);
        return response;
    }

    /** Idles the main looper until done is true; false after timeoutMillis. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Idles the main looper until AsyncTask's thread pool has no running or queued task (their
     * onPostExecute has then run on the main looper); false after timeoutMillis.
     */
    public static boolean waitForBackground(long timeoutMillis) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(getMainLooper()).isIdle(), timeoutMillis);
    }
}
