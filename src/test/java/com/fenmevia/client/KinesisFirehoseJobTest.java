/*
 * Checks that SDK initialization records a firehose "Initialize" event only when firehose is on.
 * AsyncTask submissions are captured in a list instead of running. A config with
 * "enable_kinesis_firehose" set to "N" queues nothing, while a null config queues one submit and
 * logs the event JSON under the KinesisFirehose tag. Running the held submit afterwards logs a
 * one-record submission under the KinesisFirehoseRecorder tag.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KinesisFirehoseJobTest {

    /**
     * Starts a server per test instance as a field initializer; tearDown stops it.
     */
    private final ImageProcessingServerStub server = SdkTestHost.startServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeRecordsItsEventOnlyWhenFirehoseIsOn() throws Exception {
        AppCompatActivity host = SdkTestHost.buildHost();
        // This initialization runs before the executor override, so any tasks it queues do not
        // land in submits.
        SdkTestHost.initialize(host, server.getUrl(), new RecordingListener());
        // the submit tasks are held, then run here
        List<Runnable> submits = new ArrayList<>();
        // Every AsyncTask submission is stored without running, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(submits::add);

        ImageProcessingSDK.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, SdkTestHost.PASSWORD, SdkTestHost.MERCHANT_ID,
                SdkTestHost.PRODUCT_ID, SdkTestHost.PRODUCT_NAME, "en", false, false, new JSONObject("{\"enable_kinesis_firehose\":\"N\"}"));
        assertEquals(0, submits.size());

        ImageProcessingSDK.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, SdkTestHost.PASSWORD, SdkTestHost.MERCHANT_ID,
                SdkTestHost.PRODUCT_ID, SdkTestHost.PRODUCT_NAME, "en", false, false, null);
        // With a null config, firehose is treated as on and exactly one submit is queued.
        assertEquals(1, submits.size());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("KinesisFirehose");
        String record = logged.get(logged.size() - 1).msg;
        // The logged line has text before the JSON, so parsing starts at the first '{'.
        JSONObject event = new JSONObject(record.substring(record.indexOf('{')));
        assertEquals("Initialize", event.getString("Event Type"));
        assertEquals(SdkTestHost.LOGIN_ID, event.getString("User ID"));
        assertEquals("1001", event.getString("Comapny ID"));

        // the record went to the recorder: the held submit takes it
        ShadowLog.clear();
        // Running the held task submits the record recorded above.
        submits.get(0).run();
        assertTrue(ShadowLog.getLogsForTag("KinesisFirehoseRecorder").get(0).msg.startsWith("submitted 1 record(s)"));
    }
}
