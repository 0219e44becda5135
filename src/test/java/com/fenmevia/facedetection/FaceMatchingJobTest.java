/*
 * Tests the SDK's face-matching job from the call down to the request the server receives. Before
 * each test, a local image-processing server is started, a host activity is built, and the SDK is
 * initialized against the server's URL with a recording listener. With no face captured,
 * matchFaceImage answers IMAGE_NOT_CAPTURED at once. With a photo stored in FormData as both the
 * face and the ID front, it starts FaceMatchingActivity. The match helper builds that activity
 * from the started intent and waits for this job's callback. The test then checks the upload and
 * repeats the match with the narrow listener kind.
 */
package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IDImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchingJobTest {

    /**
     * The method name under which RecordingListener stores this job's calls; await and last pick
     * calls by it.
     */
    private static final String CALLBACK = "onFaceMatchingResultAvailable";
    /**
     * Image keys are read from the SDK's enums, so the test passes the same strings the SDK itself
     * uses.
     */
    private static final String FACE = FaceImageType.FACE.getFaceImageType();
    private static final String ID_FRONT = IDImageType.ID_FRONT.getIDImageType();

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    /**
     * Kept for the whole test: mark() positions let each wait skip calls recorded before it.
     */
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        // A server is started before each test and stopped in tearDown.
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // Checking the initialize status here makes a failed setup show up as a setup failure
        // rather than as a later callback timeout.
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the mark before calling, so await returns only a callback that arrived after this
     * match.
     */
    private RecordingListener.Call match() {
        int mark = rec.mark();
        ImageProcessingSDK.getInstance().matchFaceImage(host, FACE, ID_FRONT);
        // Robolectric records startActivity without running it, so the intent is taken from the
        // application shadow and the activity is built by hand.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FaceMatchingActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(FaceMatchingActivity.class, intent).setup();
        return rec.await(CALLBACK, mark, SdkTestHost.TIMEOUT_MILLIS);
    }

    @Test
    public void matchFaceImage_sendsFaceAndIdToServerAndResultReachesBothListenerKinds_noFaceIsImageNotCaptured() throws Exception {
        // With the face key gone from SessionState.metadata, the status is read with last right
        // after the call, so the answer must already have been delivered by the time
        // matchFaceImage returns.
        SessionState.metadata.remove(FACE);
        ImageProcessingSDK.getInstance().matchFaceImage(host, FACE, ID_FRONT);
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), rec.last(CALLBACK).status());

        byte[] jpeg;
        // try-with-resources closes the resource stream after the bytes are read.
        try (InputStream in = getClass().getResourceAsStream("/messi5.jpg")) {
            jpeg = in.readAllBytes();
        }
        // NO_WRAP keeps the base64 on one line. The same photo fills both the face and the ID
        // front slot.
        FormData.setFaceImage(Base64.encodeToString(jpeg, Base64.NO_WRAP));
        FormData.setFrontImage(Base64.encodeToString(jpeg, Base64.NO_WRAP));
        RecordingListener.Call call = match();
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertFalse(call.result.isEmpty());
        // The newest request the server recorded is taken as the one this match sent.
        List<String> requests = server.requests();
        String sent = requests.get(requests.size() - 1);
        // The request is XML. The search name marks a face-to-face match.
        assertTrue(sent.contains("<SearchName>FACE_TO_FACE_MATCH</SearchName>"));
        // Ruling out empty tags shows that both images were put into the request.
        assertFalse(sent.contains("<Live_Customer_Photo></Live_Customer_Photo>"));
        assertFalse(sent.contains("<Customer_Photo_for_Face_Matching></Customer_Photo_for_Face_Matching>"));

        // Switches rec to the narrow listener kind; the same match must still reach it with
        // SUCCESS.
        SdkTestHost.useListener(rec, true);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), match().status());
    }
}
