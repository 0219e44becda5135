package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** enrollFingerprint / verifyFingerprint with the session's captured templates, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintEnrolVerifyJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    /**
     * Records every SDK callback; run clears it first so each await sees only its own job's
     * result.
     */
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // The template store is static, so it is emptied before each test.
        FormData.clearFingerprintTemplates();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * enrol selects enrollFingerprint or verifyFingerprint along with the callback name awaited
     * for it.
     */
    private RecordingListener.Call run(boolean enrol, JSONObject params) {
        rec.clear();
        String callback = enrol ? "onFingerprintEnrolmentFinished" : "onFingerprintVerificationFinished";
        if (enrol) ImageProcessingSDK.getInstance().enrollFingerprint(host, params);
        else ImageProcessingSDK.getInstance().verifyFingerprint(host, params);
        return rec.await(callback, 15000);
    }

    @Test
    public void enrolledTemplatesVerifyAgainstTheServer() throws Exception {
        server.settings().password = "p&ss";
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(),
                SdkTestHost.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, "p&ss", rec).getStatusCode());
        JSONObject customer = new JSONObject().put("Unique_Customer_Number", "CUST-17");
        // Enrolment uses the record whose image data is "/9j/RIGHT-INDEX".
        FormData.addFingerprintTemplate("RIFINGER", new FingerprintRecord("/9j/RIGHT-INDEX", "RIFINGER", "2", "FS80", "FS80-1", "JPEG"));

        RecordingListener.Call call = run(true, customer);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals(call.toString(), "1", call.result.get("Fingerprints_Enrolled"));

        FormData.clearFingerprintTemplates();
        // The same image data under the same finger code should match; only the third field
        // differs from the enrolled record.
        FormData.addFingerprintTemplate("RIFINGER", new FingerprintRecord("/9j/RIGHT-INDEX", "RIFINGER", "1", "FS80", "FS80-1", "JPEG"));
        call = run(false, customer);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals(call.toString(), "Y", call.result.get("Fingerprint_Match"));

        FormData.clearFingerprintTemplates();
        // Different image data for the same customer and finger gives N.
        FormData.addFingerprintTemplate("RIFINGER", new FingerprintRecord("/9j/SOMEONE-ELSE", "RIFINGER", "1", "FS80", "FS80-1", "JPEG"));
        call = run(false, customer);
        assertEquals(call.toString(), "N", call.result.get("Fingerprint_Match"));
    }

    @Test
    public void enrolAndVerifyNeedACustomerAndTemplates() throws Exception {
        // Without Unique_Customer_Number the request is refused as an invalid parameter.
        assertEquals(ResponseStatusCode.INVALID_REQUEST_PARAMETER.getStatusCode(), run(true, new JSONObject()).status());
        // With a customer but no templates (setUp cleared them), the missing data is reported as
        // not available.
        assertEquals(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE.getStatusCode(),
                run(false, new JSONObject().put("Unique_Customer_Number", "CUST-17")).status());
    }
}
