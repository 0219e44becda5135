/*
 * A screenless activity that sends the final-submit request. onCreate copies intent extras into
 * fields, starts SubmitTask and finishes at once. The task's worker thread runs
 * sendCompleteOperation, which builds the ThirdPartyFormUpdateRQ XML, posts it to serverUrl and
 * parses the reply into responseMap. The outcome is then posted to the UI thread and handed to
 * ImageProcessingSDK's onCompleteOperationRequestComplete, with a status chosen by whether the map
 * is empty. The fields are set before the task starts and only read afterwards.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.ProcessingDialogFragment;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CompleteOperation extends AppCompatActivity {
    ProcessingDialogFragment xmlHelper = new ProcessingDialogFragment();

    /**
     * Each field keeps its "" default, or -1 for appId, when the matching extra is absent.
     */
    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String serverUrl = "";
    String templateIds = "";
    String merchantId="";
    String productId="";
    int appId = -1;

    public CompleteOperation()  {
        super();
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Starts empty and is replaced only when the server reply is non-blank, so an empty map is
     * what marks failure in the UI callback.
     */
    Map<String,String> responseMap = new HashMap<String, String>();

    @Override
    protected void onCreate (Bundle savedInstanceState)    {


        super.onCreate(savedInstanceState);

        setContentView (R.layout.template_download);

        AppContext.setActivity(this, true);

        if (getIntent().hasExtra("Environment"))
            environment = getIntent().getStringExtra("Environment");

        if (getIntent().hasExtra("loginId"))
            loginId = getIntent().getStringExtra("loginId");

        if (getIntent().hasExtra("password"))
            password = getIntent().getStringExtra("password");

        if (getIntent().hasExtra("applicationCode"))
            applicationCode = getIntent().getStringExtra("applicationCode");

        if (getIntent().hasExtra("appid"))
            appId = getIntent().getIntExtra("appid",-1);

        if (getIntent().hasExtra("merchantId"))
            merchantId = getIntent().getStringExtra("merchantId");

        if (getIntent().hasExtra("productId"))
            productId = getIntent().getStringExtra("productId");

        if (getIntent().hasExtra("TemplateIds"))
            templateIds = getIntent().getStringExtra("TemplateIds");

        if (getIntent().hasExtra("IDServerUrl"))
            serverUrl = getIntent().getStringExtra("IDServerUrl");

        // The task keeps running after finish(), because the inner class holds a reference to this
        // activity and later calls runOnUiThread on it.
        new SubmitTask().execute();

        finish();

    }

    /**
     * doInBackground runs on a worker thread and always returns null. onPostExecute forwards to
     * handleResult, which only calls the base implementation, so all result handling happens in
     * sendCompleteOperation.
     */
    class SubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute ()  {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return runInBackground(args);
        }

        protected String runInBackground(String... args) {

            sendCompleteOperation();
            return null;
        }

        protected void handleResult(String siteUrl) {
            super.onPostExecute(siteUrl);

        }

        @Override
        protected void onPostExecute(String result){
            handleResult(result);
        }
    }

    /**
     * Any exception while building, posting or parsing is printed and skips the rest of the try
     * block. That leaves responseMap empty, so the callback reports an error status.
     */
    public void sendCompleteOperation() {
        String cachedOperationResult = "";
        try {
            String request = buildCompleteOperationXml(loginId, applicationCode, password,merchantId,productId,SdkPaths.idTemplateDir + File.separator + environment );
            // The password is masked only in this logged copy, using a non-greedy match; the
            // request that is sent keeps it.
            SdkUtils.logBlock("completeOperationTaskOnServer Request XML", request.replaceAll("<Password>.*?</Password>", "<Password>***</Password>"));
            HttpXmlClient http = new HttpXmlClient(false);

            Logger2.logTimestamped("CompleteOperation postData Called");

            String response = http.postXml(request, serverUrl);

            Logger2.logTimestamped("CompleteOperation postData Complete");

            SdkUtils.logBlock("completeOperationTaskOnServer Response XML", response);

            if (!SdkUtils.isBlank(response)) {
                responseMap = XmlResponseParser.parseParameterMap(response);



            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no SDK instance, no callback is delivered at all.
        if(null != ImageProcessingSDK.getInstance()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // When the map is empty, the status is SdkPaths.lastStatusCode if it is set,
                    // otherwise SOME_ERROR_OCCURRED.
                    if (responseMap.isEmpty()) {
                        if (null == SdkPaths.lastStatusCode)
                            ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(responseMap, com.fenmevia.client.ResponseStatusCode.getResponse(com.fenmevia.client.ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else
                            ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(responseMap, com.fenmevia.client.ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                    } else {
                        // The session id is reset only on success, and before the callback runs.
                        SessionState.resetSessionId();
                        ImageProcessingSDK.getInstance().onCompleteOperationRequestComplete(responseMap, com.fenmevia.client.ResponseStatusCode.getResponse(com.fenmevia.client.ResponseStatusCode.SUCCESS));
                    }
                }

            });
        }

        // Called from the worker thread, after the UI runnable has been posted but possibly before
        // it runs.
        finish();

    }

    /**
     * Builds a Security_Data block with the login id, application code, password, merchant id and
     * the header from GenerateTokenTask.buildAuthHeader. It is followed by FormDetails holding the
     * session id from SessionState.ensureSessionId as FormKey, the product id, the fixed
     * SearchName IDS_FINAL_SUBMIT, and optionally a location.
     */
    protected String buildCompleteOperationXml(String loginID, String applicationCode, String idServerPassword, String merchantId, String productId,String idTemplateDir) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyFormUpdateRQ>");
        sb.append("<Security_Data>");
        sb.append("<Unique_Data>");
        sb.append("<Login_Data>");
        // Embeds HttpXmlClient's start time as an XML comment inside Login_Data.
        sb.append("<!-- " + HttpXmlClient.getStartTime() + " -->");
        sb.append("<Login_Id>" + escapeXml(loginID) + "</Login_Id>");
        sb.append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>");
        sb.append("</Login_Data>");
        sb.append("</Unique_Data>");
        sb.append("<Password>" + escapeXml(idServerPassword) + "</Password>");
        sb.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");
        sb.append(GenerateTokenTask.buildAuthHeader());
        sb.append("</Security_Data>");

        sb.append("<FormDetails>");
        sb.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>");
        sb.append("<ProductId>" + escapeXml(productId) + "</ProductId>");
        sb.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
        // The location is added only when both coordinates are non-blank and both parse to
        // non-zero, so a latitude of "0.0" omits the block. A non-numeric value throws
        // NumberFormatException, which sendCompleteOperation catches, so no request is sent.
        if(!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())){
            if(0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
                sb.append("<GeoLocationDetail>");
                sb.append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>");
                sb.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>");
                sb.append("</GeoLocationDetail>");
            }
        }
        sb.append("</FormDetails>");

        sb.append("</ThirdPartyFormUpdateRQ>");
        return sb.toString();
    }

    /**
     * htmlEncode turns &, <, >, " and ' into entities, so "a<b" becomes "a&lt;b". A null value
     * stays null, and string concatenation then writes it as the text "null".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

}
