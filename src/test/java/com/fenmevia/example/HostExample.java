package com.fenmevia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the host example under Robolectric: starts the server stand-in, opens HostExampleActivity
 * with its URL, plays the user on the signature screen the SDK opens (one stroke, then save) and
 * prints what the host's listener received. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        ImageProcessingServerStub server = ImageProcessingServerStub.start();
        try {
            // the SDK keeps its listeners in statics: drop one that a test run before in this JVM set
            ImageProcessingSDK.getInstance().setImageProcessingResponseListener(null);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostExampleActivity.class)
                    .putExtra(HostExampleActivity.EXTRA_SERVER_URL, server.getUrl());
            HostExampleActivity host = Robolectric.buildActivity(HostExampleActivity.class, intent).setup().get();
            assertTrue("no initialization result", SdkTestHost.idleUntil(() -> !host.received.isEmpty(), 20000));

            Intent started = shadowOf(host).getNextStartedActivity();
            System.out.println("HostExample: the SDK started " + started);
            if (started != null) {
                CaptureSignatureActivity pad = Robolectric.buildActivity(CaptureSignatureActivity.class, started)
                        .setup().get();
                SdkTestHost.idleUntil(() -> pad.findViewById(R.id.signature_view).getWidth() > 0, 5000);
                View signature = pad.findViewById(R.id.signature_view);
                long t = SystemClock.uptimeMillis();
                signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
                signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 90, 70, 0));
                signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 160, 40, 0));
                pad.findViewById(R.id.save_sign).performClick();
                SdkTestHost.idleUntil(() -> host.received.size() > 1, 5000);
            }
            for (String line : host.received) {
                System.out.println("HostExample: listener received " + line);
            }
            assertEquals(2, host.received.size());
        } finally {
            server.stop();
        }
    }
}
