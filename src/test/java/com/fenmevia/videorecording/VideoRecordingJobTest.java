package com.fenmevia.videorecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.MediaRecorderDevice;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderDevice.class)
public class VideoRecordingJobTest {

    private static final long T = SdkTestHost.TIMEOUT_MILLIS;
    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();
    private ImageProcessingSDK sdk;
    /**
     * Base64 of the take bytes; assertTakeReported looks for exactly this string in the result map
     * and in the video XML.
     */
    private String b64;

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // initialize waits for the init callback and for the background downloads, so every test
        // starts with the SDK ready.
        int status = SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), status);
        sdk = ImageProcessingSDK.getInstance();
        // Drops the initialization callback, so await and last only see calls made by the test
        // itself.
        rec.clear();
        // Registers camera ids 0 and 1 with facing values 0 and 1, the CameraInfo back and front
        // constants, so the recording screen finds both cameras.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // take is a static field shared by every test that uses the shadow, so each setUp sets it
        // again before recording.
        MediaRecorderDevice.take = "video take".getBytes(StandardCharsets.UTF_8);
        b64 = Base64.encodeBase64String(MediaRecorderDevice.take);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VideoRecordingActivity openScreen() {
        // Pops the intent that startVideoRecording fired on the host, checks that it targets the
        // recording screen, and builds the screen with it so the intent's extras reach it.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(VideoRecordingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoRecordingActivity.class, intent).setup().get();
    }

    /** Records a take of the 1 s limit with the record button and waits for its preview. */
    private static void recordTake(View root) {
        // The take was started with a 1 s limit, so it stops by itself; the done button only
        // becomes visible on the take's preview.
        root.findViewById(R.id.record_button).performClick();
        assertTrue(SdkTestHost.idleUntil(() -> root.findViewById(R.id.done_rec_button).getVisibility() == View.VISIBLE, T));
    }

    private void assertTakeReported() {
        // With no mark, await accepts the latest onVideoRecordingFinished since the last clear.
        RecordingListener.Call call = rec.await("onVideoRecordingFinished", T);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // DATA must match the bytes the shadow wrote on stop(), which shows the SDK read back the
        // recorded file.
        assertEquals(b64, call.result.get("DATA"));
        assertTrue(call.result.get("FILEPATH").endsWith("video_recording.mp4"));
        // What idValidationAndMatchVideo and the request builders send.
        assertEquals(call.result.get("FILEPATH"), VideoRecordingFragment2.recordedFilePath);
        assertTrue(SdkXmlUtils.buildVideoDataXml().contains(b64));
    }

    @Test
    public void activityMode_recordedTakeReachesListenerAndServer() {
        // Both permissions are granted up front, so the screen records without waiting for a
        // permission result.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        sdk.startVideoRecording(host, 1, null, "Please say your name");
        VideoRecordingActivity screen = openScreen();
        // The recording fragment sits in the screen's content container, and the test reaches the
        // buttons through its view.
        View root = screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Please say your name", ((TextView) root.findViewById(R.id.editTextScrollData)).getText().toString());
        recordTake(root);
        root.findViewById(R.id.done_rec_button).performClick();
        assertTakeReported();
        assertTrue(screen.isFinishing());
        // The upload is asynchronous, so this polls the server's requests for one holding both the
        // Video_Data element and the take.
        assertTrue(SdkTestHost.idleUntil(() -> server.requests().stream()
                .anyMatch(r -> r.contains("<Video_Data>") && r.contains(b64)), T));
    }

    @Test
    public void fragmentModeWithActionBar_recordsByItselfAndFinishesWithDoneInHost() {
        // The two trailing true arguments select fragment mode with the action bar variant; this
        // test never clicks record.
        sdk.startVideoRecording(host, 1, null, "", true, true);
        // Runs the fragment transaction so the fragment is attached before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = host.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // the take stops at its limit and waits on its preview for the done button
        assertTrue(SdkTestHost.idleUntil(() -> root.findViewById(R.id.done_rec_button).isShown(), T));
        // Even after the take stops at its limit, nothing is reported until done is pressed.
        assertNull(rec.last("onVideoRecordingFinished"));
        root.findViewById(R.id.done_rec_button).performClick();
        assertTakeReported();
        // After done, the host has its action bar back, is still open and no longer holds the
        // recording fragment.
        assertTrue(host.getSupportActionBar().isShowing());
        assertFalse(host.isFinishing());
        assertNull(host.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void fragmentModeWithoutActionBar_recordsInHostAndLeavesItOpen() {
        sdk.startVideoRecording(host, 1, null, "", true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof VideoRecordingFragment2);
        // In this variant the host's action bar is hidden while the fragment is shown.
        assertFalse(host.getSupportActionBar().isShowing());
        recordTake(fragment.getView());
        fragment.getView().findViewById(R.id.done_rec_button).performClick();
        assertTakeReported();
        assertFalse(host.isFinishing());
        // The fragment is removed after the callback, so this polls rather than asserting at once.
        assertTrue(SdkTestHost.idleUntil(() -> host.getSupportFragmentManager().findFragmentById(android.R.id.content) == null, T));
    }

    @Test
    public void activityMode_deniedCameraAndExit() {
        sdk.startVideoRecording(host, 1, null, "");
        VideoRecordingActivity denied = openScreen();
        // Only the camera is denied; that single denial is enough for PERMISSION_NOT_GRANTED and
        // for the screen to finish.
        denied.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.last("onVideoRecordingFinished").status());
        assertTrue(denied.isFinishing());

        // Cleared so that last() returns the second run's callback and not the denial.
        rec.clear();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        sdk.startVideoRecording(host, 1, null, "");
        VideoRecordingActivity exited = openScreen();
        exited.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(R.id.exit_video_preview).performClick();
        RecordingListener.Call cancel = rec.last("onVideoRecordingFinished");
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), cancel.status());
        // Exit reports the cancel with a null result map; the voice screen's delete instead
        // reports an empty map.
        assertNull(cancel.result);
        assertTrue(exited.isFinishing());
    }
}
