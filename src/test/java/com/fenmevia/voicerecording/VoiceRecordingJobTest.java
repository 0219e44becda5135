/*
 * Tests the SDK's voice recording job in three forms: the default VoiceRecordingActivity, the
 * CustomizeVoiceRecordingActivity configured by JSON, and a mode with no screen.
 * MediaRecorderDevice supplies the take bytes. Time moves only when the test advances the main
 * looper clock with idleFor, and the screens' second counters show the progress. Static state that
 * outlives a test, namely VoiceRecordingActivity.lastVoiceData, RecordingTimerTask.initialSeconds
 * and the shadow's take, is either reset in setUp or asserted directly. Each flow ends by checking
 * the onVoiceRecordingFinished status and map, and for finished takes, that the take's Base64
 * reached the server and the voice XML.
 */
package com.fenmevia.voicerecording;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.MediaRecorderDevice;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderDevice.class)
public class VoiceRecordingJobTest {

    private static final long T = SdkTestHost.TIMEOUT_MILLIS;
    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();
    private ImageProcessingSDK sdk;

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        int status = SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), status);
        sdk = ImageProcessingSDK.getInstance();
        rec.clear();
        // lastVoiceData is static; resetting it to "0" means the no-UI test's wait for "1" can
        // only be met by that test's own take.
        VoiceRecordingActivity.lastVoiceData = "0";
        MediaRecorderDevice.take = "voice take".getBytes(StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Generic because the default and the customizable flows open different activity classes.
     */
    private <A extends Activity> A openScreen(Class<A> screen) {
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets a started take run for the given seconds of clock until the screen shows it finished. */
    private static void recordFor(Activity screen, int seconds) {
        // "01" on the counter shows the take is running. Then the clock advances by the limit. For
        // recordFor(screen, 3), 3 s of idleFor end the take, the rerecording view appears and its
        // counter reads "03".
        assertTrue(SdkTestHost.idleUntil(() -> "01".equals(text(screen, R.id.second)), T));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(SdkTestHost.idleUntil(
                () -> screen.findViewById(R.id.linear_layout_rerecording_view).getVisibility() == View.VISIBLE, T));
    }

    /** Advances the clock until a take the screen no longer shows has ended. */
    private static void endTake(Activity screen) {
        // Each poll advances the clock by 1 s. Once the screen hides the take, its counter can't
        // be watched for the end, so the test waits for the rerecording view instead.
        assertTrue(SdkTestHost.idleUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen.findViewById(R.id.linear_layout_rerecording_view).getVisibility() == View.VISIBLE;
        }, T));
    }

    private void assertTakeUploaded() {
        String b64 = Base64.encodeBase64String(MediaRecorderDevice.take);
        // The Base64 is taken from the current take, so it matches what this test's setUp
        // configured.
        assertTrue(SdkTestHost.idleUntil(() -> server.requests().stream()
                .anyMatch(r -> r.contains("<Voice_Data>") && r.contains(b64)), T));
        // The static voice XML must carry the same take that was uploaded.
        assertTrue(VoiceRecordingActivity.getVoiceDataXml().contains(b64));
    }

    @Test
    public void defaultUi_recordsForTheGivenTime_doneReportsTakeAndUploadsIt() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets a 3 s limit, which becomes AUDIODURATION "3" because the take runs to its end.
        sdk.startVoiceRecording(host, 3);
        VoiceRecordingActivity screen = openScreen(VoiceRecordingActivity.class);
        recordFor(screen, 3);
        assertEquals("03", text(screen, R.id.second_rerecording_view));

        screen.findViewById(R.id.done_button).performClick();
        Map<String, String> take = rec.await("onVoiceRecordingFinished", T).result;
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), rec.last("onVoiceRecordingFinished").status());
        assertEquals(Base64.encodeBase64String(MediaRecorderDevice.take), take.get("DATA"));
        assertTrue(take.get("FILEPATH").endsWith("voice_recording.mp3"));
        // The rate is reported as 44100 Hz, and the duration equals the full limit.
        assertEquals("44100", take.get("RATEHERTZ"));
        assertEquals("3", take.get("AUDIODURATION"));
        assertTrue(screen.isFinishing());
        assertTakeUploaded();
    }

    @Test
    public void customizableUi_manualTakePlaysBackAndResumesAfterPause_thenUploads() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets a 5 s limit and turns auto play off, so recording starts only when the record
        // button is clicked.
        sdk.startVoiceRecording(host, new JSONObject().put("voice_recording_time", "5").put("voice_auto_play", "false"), null);
        CustomizeVoiceRecordingActivity screen = openScreen(CustomizeVoiceRecordingActivity.class);
        View record = screen.findViewById(R.id.recording_button);
        record.performClick();                      // start
        // Worked timing: the counter shows "01", 1 s more passes, and the stop click leaves a take
        // whose preview counter reads "02".
        assertTrue(SdkTestHost.idleUntil(() -> "01".equals(text(screen, R.id.second)), T));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        record.performClick();                      // stop before the 5 s limit
        assertTrue(SdkTestHost.idleUntil(
                () -> screen.findViewById(R.id.linear_layout_rerecording_view).getVisibility() == View.VISIBLE, T));
        assertEquals("02", text(screen, R.id.second_rerecording_view));

        // Registers a 2000 ms media for the path the screen plays back, so the shadow player has a
        // duration to run to completion.
        String path = SdkPaths.idValidationDir + File.separator + "voice_recording.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.findViewById(R.id.image_view_play).performClick();
        // The playback counter reaches "01" before pause is clicked.
        assertTrue(SdkTestHost.idleUntil(() -> "01".equals(text(screen, R.id.second_rerecording_view)), T));
        screen.findViewById(R.id.image_view_pause).performClick();
        // Pause keeps the position, 1 s, in the static initialSeconds, and play resumes from it
        // without resetting the counter.
        assertEquals(1, RecordingTimerTask.initialSeconds);
        screen.findViewById(R.id.image_view_play).performClick();   // resumes at 1 s
        assertEquals("01", text(screen, R.id.second_rerecording_view));
        // 2 s more clock runs past the 2000 ms media. Completion resets initialSeconds to 0 and
        // brings back the play layout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));  // playback completes
        assertEquals(0, RecordingTimerTask.initialSeconds);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_play).getVisibility());

        screen.findViewById(R.id.done_button).performClick();
        RecordingListener.Call call = rec.await("onVoiceRecordingFinished", T);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // The duration is that of the 2 s take, not the 5 s limit.
        assertEquals("2", call.result.get("AUDIODURATION"));
        assertTakeUploaded();
    }

    @Test
    public void noUi_secondStartIsRefused_stopEndsTakeWithItsData() {
        sdk.startVoiceRecording(host, 30, false);
        // lastVoiceData turning "1" is the sign that the take has started.
        assertTrue(SdkTestHost.idleUntil(() -> "1".equals(VoiceRecordingActivity.lastVoiceData), T));
        // A second start while a take runs is refused with VOICE_RECORDING_ALREADY_RUNNING and a
        // null result.
        sdk.startVoiceRecording(host, 30, false);
        RecordingListener.Call refused = rec.await("onVoiceRecordingFinished", T);
        assertEquals(ResponseStatusCode.VOICE_RECORDING_ALREADY_RUNNING.getStatusCode(), refused.status());
        assertNull(refused.result);

        // Without clearing, await would return the refusal at once, since it has the same callback
        // name.
        rec.clear();
        sdk.stopVoiceRecording(host);
        RecordingListener.Call call = rec.await("onVoiceRecordingFinished", T);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals(Base64.encodeBase64String(MediaRecorderDevice.take), call.result.get("DATA"));
        // The take was stopped after about 1 s of wall clock, and its reported duration is "1".
        assertEquals("1", call.result.get("AUDIODURATION"));
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }

    @Test
    public void voiceScreen_deniedMicrophone_delete_andDoneWithoutTake() {
        // Denied microphone: nothing is recorded, the screen closes.
        sdk.startVoiceRecording(host, 3);
        VoiceRecordingActivity denied = openScreen(VoiceRecordingActivity.class);
        // No permission was granted in this test, so the screen asks for the microphone, and the
        // denial closes it with PERMISSION_NOT_GRANTED.
        denied.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.last("onVoiceRecordingFinished").status());
        assertTrue(denied.isFinishing());

        // Delete during a take: cancelled with an empty map.
        rec.clear();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sdk.startVoiceRecording(host, 3);
        VoiceRecordingActivity deleted = openScreen(VoiceRecordingActivity.class);
        // Delete is clicked while the take is still running, and the cancel comes with an empty
        // map rather than null.
        deleted.findViewById(R.id.delete_recording_button).performClick();
        RecordingListener.Call cancel = rec.last("onVoiceRecordingFinished");
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), cancel.status());
        assertTrue(cancel.result.isEmpty());
        // The take started on this screen keeps running, and the clock is advanced until it ends
        // before the next start.
        endTake(deleted);                           // the running take still ends

        // Done while the take is still running: no take to report.
        rec.clear();
        sdk.startVoiceRecording(host, 3);
        VoiceRecordingActivity early = openScreen(VoiceRecordingActivity.class);
        // Done before the take ends has nothing to report and gives SOME_ERROR_OCCURRED.
        early.findViewById(R.id.done_button).performClick();
        assertEquals(ResponseStatusCode.SOME_ERROR_OCCURRED.getStatusCode(), rec.last("onVoiceRecordingFinished").status());
        // Lets the running take end, so no take outlives the test.
        endTake(early);
    }
}
