/*
 * Tests XSLT download and template-based autofill through SDK listener callbacks. downloadXslt
 * posts the account JSON to the stub server and fills XsltFormat.XsltList. An empty account value
 * is answered with INVALID_REQUEST_PARAMETER, and a forced HTTP 500 is answered with
 * HTTP_ERROR_500. The second test logs in with a unique account so that templates are downloaded,
 * queries autofill by country, state and type, then clears the stored data and expects
 * EMPTY_RESPONSE.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.CalveRia.XsltFormat;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XsltDownloadJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadXsltTellsItsListener() throws Exception {
        SdkTestHost.useListener(rec, true);
        // Clearing first means the list holds only this download; size 2 is the added row plus the
        // stub's existing row.
        ImageProcessingSDK.clearCalveRia();
        String[] caRow = server.settings().xsltRows.get(0);
        // The new row goes in at index 0 and reuses the third column of the existing row, so the
        // stub's CA row moves to index 1.
        server.settings().xsltRows.add(0, new String[]{"AAMVA_DL", "ANSI", caRow[2], "N", "DL", "USA", "", ""});
        JSONObject account = new JSONObject().put("loginId", SdkTestHost.LOGIN_ID).put("password", SdkTestHost.PASSWORD)
                .put("IDServerUrl", server.getUrl()).put("merchantId", SdkTestHost.MERCHANT_ID).put("applicationCode", "IDM_SDK");
        ImageProcessingSDK.downloadXslt(host, account);
        // Waits for the callback because the successful download is asserted only after the wait.
        RecordingListener.Call call = rec.await("onDownloadXsltResultAvailable", SdkTestHost.TIMEOUT_MILLIS);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals(2, XsltFormat.XsltList.size());
        assertEquals("CA", XsltFormat.XsltList.get(1).getState());

        // a missing account value, and a server fault
        rec.clear();
        // Copying through toString leaves account unchanged for the later call.
        ImageProcessingSDK.downloadXslt(host, new JSONObject(account.toString()).put("applicationCode", ""));
        // The callback is read right after the call, without waiting, so this answer is expected
        // before downloadXslt returns.
        assertEquals(ResponseStatusCode.INVALID_REQUEST_PARAMETER.getStatusCode(), rec.last("onDownloadXsltResultAvailable").status());
        // Every later request to the stub gets HTTP 500 for the rest of this test.
        server.settings().forcedHttpStatus = 500;
        rec.clear();
        ImageProcessingSDK.downloadXslt(host, account);
        assertEquals(ResponseStatusCode.HTTP_ERROR_500.getStatusCode(),
                rec.await("onDownloadXsltResultAvailable", SdkTestHost.TIMEOUT_MILLIS).status());
    }

    @Test
    public void templatesOfInitializeAnswerAutoFillInformation() throws Exception {
        // an account of its own, so that initialize logs in and downloads the templates whatever ran before
        server.settings().loginId = "template_user_" + System.nanoTime();
        // Adds a passport template at index 0, which the second query expects to answer FRONT with
        // MRZ.
        server.settings().companyTemplates.add(0, new String[]{"6002", "OCR", "USA", "", "PP", "", ""});
        SdkTestHost.initialize(host, server.getUrl(), server.settings().loginId, SdkTestHost.PASSWORD, rec);
        // useListener returns the SDK, whose instance method is used for the queries.
        ImageProcessingSDK sdk = SdkTestHost.useListener(rec, true);
        sdk.getAutoFillFieldInformation(host, new JSONObject("{\"id_country\":\"USA\",\"id_state\":\"CA\",\"id_type\":\"DL\"}"));
        // A USA, CA, DL query is expected to map to one side and method: BACK with BARCODE.
        assertEquals(Collections.singletonMap("BACK", "BARCODE"), rec.last("onAutoFillFieldInformationAvailable").result);
        sdk.getAutoFillFieldInformation(host, new JSONObject("{\"id_country\":\"USA\",\"id_type\":\"PP\"}"));
        assertEquals(Collections.singletonMap("FRONT", "MRZ"), rec.last("onAutoFillFieldInformationAvailable").result);

        ImageProcessingSDK.clearCalveRia();
        // Once the stored data is cleared, the same query that succeeded before now gives
        // EMPTY_RESPONSE.
        sdk.getAutoFillFieldInformation(host, new JSONObject("{\"id_country\":\"USA\",\"id_state\":\"CA\",\"id_type\":\"DL\"}"));
        assertEquals(ResponseStatusCode.EMPTY_RESPONSE.getStatusCode(), rec.last("onAutoFillFieldInformationAvailable").status());
    }
}
