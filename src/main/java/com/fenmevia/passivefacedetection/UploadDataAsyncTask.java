/*
 * Packages a face-capture session and uploads it on a background thread. doInBackground has the
 * FaceProcessor dump its history, zips the session directory, and reads the zip as Base64 text
 * with line breaks removed into the trainingData field. It then deletes the zip, calls
 * sendUploadRequest and stops the processor. sendUploadRequest builds an XML form-update request
 * whose TrainingData element holds a JSON file descriptor wrapping that Base64 text, posts it to
 * serverUrl, records the call's duration as an event through KinesisFirehose, and logs status
 * fields parsed from the reply. Credentials and form identifiers are fixed at construction, and
 * the task's result is always null.
 */
package com.fenmevia.passivefacedetection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import org.apache.commons.lang3.StringEscapeUtils;

import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.helpers.SdkXmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class UploadDataAsyncTask extends AsyncTask<String, String, String> {
    private Context context;
    /**
     * Each field starts as an empty string; trainingData is filled only inside doInBackground, so
     * sendUploadRequest must run after the encoding step there.
     */
    private String loginId = "", password = "", merchantId = "", formKey = "", productId = "", realOrSpoofLabel = "", trainingData ="", serverUrl = "" ;

    /**
     * Supplies the session history and directory that get zipped, and is stopped once the upload
     * attempt returns.
     */
    private FaceProcessor uploadHelper;

    public UploadDataAsyncTask(Context _context, String _serverUrl, String _loginId, String _password, String _merchantId, String _formKey, String _productId, String _realOrSpoofLabel, FaceProcessor _uploadHelper){
        context = _context;
        serverUrl = _serverUrl;
        loginId = _loginId;
        password = _password;
        merchantId = _merchantId;
        formKey = _formKey;
        productId = _productId;
        realOrSpoofLabel = _realOrSpoofLabel;
        uploadHelper = _uploadHelper;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.d("PERFORMANCE", "***PERFORMANCE UploadDataAsyncData.doInBackground");
        try {
            uploadHelper.dumpHistory();
            File zippedFile = uploadHelper.sessionDirectory.createZipArchive();
            Log.d("PERFORMANCE", "Finished Zipping into " + zippedFile);

            // The steps run in a fixed order: dump, zip, encode, delete, send. The zip is deleted
            // before the request, so the request uses only the Base64 text held in memory.
            String encodedString = FileUtils.readFileAsBase64Text(zippedFile);
            // Strips CR/LF runs that the Base64 text may contain so it forms one unbroken line
            // inside the JSON and XML, e.g. 'AAAA\r\nBBBB' becomes 'AAAABBBB'.
            trainingData = encodedString.replaceAll("[\r\n]+", "");
            FileUtils.deleteDirectory(zippedFile.getPath());

            sendUploadRequest();
            // Reached only if no IOException or InterruptedException escaped the steps above;
            // sendUploadRequest swallows its own errors, so a failed post still stops the
            // processor.
            uploadHelper.stop();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendUploadRequest(){
        try {
            // Pauses for one second before the request is built; an interrupt is printed and the
            // send goes ahead anyway.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d("PERFORMANCE", "***PERFORMANCE UploadDataAsyncData ...sending RQ");
        String responseXml = "";
        try {

            String sdkRequestXml = buildUploadXml(loginId, password, merchantId, formKey, productId, realOrSpoofLabel, trainingData);
            // The timer starts after the XML is built, so executionTime covers the logging and the
            // HTTP post but not the XML assembly.
            long start = System.currentTimeMillis();
            // The password is masked before the request is logged
            SdkUtils.logBlock("UploadDataAsyncData Request XML", sdkRequestXml.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));
            responseXml = new HttpXmlClient(true).postXml(sdkRequestXml, serverUrl);
            long executionTime = System.currentTimeMillis() - start;
            Log.d("PERFORMANCE", "***PERFORMANCE UploadDataAsyncData.execution time::: " + executionTime);
            SdkUtils.logBlock("UploadDataAsyncData Response XML", responseXml);
            // The event is keyed by formKey and carries executionTime in milliseconds as text; it
            // is saved before the response is checked, so a blank reply still produces an event.
            JSONObject eventRecord = KinesisFirehose.getEventRecordJson(formKey, "", "BACKGROUND_CALL", "", "UPLOAD_FACE_ZIP_DATA", String.valueOf(executionTime), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose kinesisFirehose = KinesisFirehose.getInstance(context);
            kinesisFirehose.saveKinesisRecords(context, eventRecord);
            String statusCode = "";
            String statusMsg = "";
            String formId = "";
            // A blank response is neither parsed nor logged.
            if (!SdkUtils.isBlank(responseXml)) {
                Map<String, String> responseParameters = XmlResponseParser.parseParameterMap(responseXml);
                statusCode = (String) responseParameters.get("Status_Code");
                statusMsg = (String) responseParameters.get("Status_Message");
                // FormId is optional in the reply; when it is absent, formId stays an empty string
                // in the log line.
                if (responseParameters.containsKey("FormId")) {
                    formId = (String) responseParameters.get("FormId");
                }

                Log.e("UploadDataAsyncData","StatusCode : "+statusCode+" StatusMsg : "+statusMsg+" FormID : "+formId);
            }

        } catch (Exception e) {
            // Any failure while building, posting, recording or parsing is printed and swallowed,
            // so the caller never sees an error.
            e.printStackTrace();
        }
    }

    /**
     * User-supplied values go through escapeXml, while the application code, the Draft transition
     * and the search name are fixed literals. The TrainingData JSON is inserted without escaping;
     * it holds Base64 text and fixed keys. The geolocation block from SdkXmlUtils is appended last
     * inside FormDetails.
     */
    private String buildUploadXml( String loginId, String password, String merchantId, String formKey, String productId, String realOrSpoofLabel, String trainingData) {
        StringBuilder sdkRequestXmlBuilder = new StringBuilder();
        // If JSON building fails, this is an empty string, which yields an empty TrainingData
        // element rather than an error.
        String trainingDataJSON = buildTrainingDataJson(trainingData);

        sdkRequestXmlBuilder.append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>").append("<Login_Id>"+ escapeXml(loginId) +"</Login_Id>")
                .append("<Application_Code>IDMAXWEB</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>"+escapeXml(password)+"</Password>")
                .append("<Merchant_Id>"+escapeXml(merchantId)+"</Merchant_Id>")
                .append("</Security_Data>")
                .append("<FormDetails>")
                .append("<FormKey>"+escapeXml(formKey)+"</FormKey>")
                .append("<ProductId>"+escapeXml(productId)+"</ProductId>")
                .append("<LiveFaceSpoofDetection>")
                .append("<LiveFaceSpoofDetection>")
                .append("<LiveFaceSpoofDetectionData>")
                .append("<RealOrSpoofLabel>"+ escapeXml(realOrSpoofLabel) +"</RealOrSpoofLabel>")
                .append("<TrainingData>"+trainingDataJSON+"</TrainingData>")
                .append("</LiveFaceSpoofDetectionData>")
                .append("</LiveFaceSpoofDetection>")
                .append("</LiveFaceSpoofDetection>")
                .append("<Transition>")
                .append("<Name>Draft</Name>")
                .append("</Transition>")
                .append("<SearchName>IDS_FINAL_SUBMIT</SearchName>")
                .append(SdkXmlUtils.buildGeoLocationDetailXml())
                .append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");
        return sdkRequestXmlBuilder.toString();
    }

    private static String escapeXml(String value) {
        // Applies XML 1.0 escaping, e.g. 'a<b&c' becomes 'a&lt;b&amp;c'. The log masking escapes
        // the password the same way, so its replace matches the text that was built.
        return StringEscapeUtils.escapeXml10(value);
    }

    /**
     * Wraps the Base64 text in a JSON descriptor naming it TrainingData.zip of type
     * application/zip, with fileUploadType Y. org.json escapes the value when serialising, and any
     * exception is logged and turned into an empty string.
     */
    private String buildTrainingDataJson(String data) {
        try {
            JSONObject trainingJsonObject = new JSONObject();
            trainingJsonObject.put("fileContent", data);
            trainingJsonObject.put("fileUploadType", "Y");
            trainingJsonObject.put("name", "TrainingData.zip");
            trainingJsonObject.put("type", "application/zip");
            return trainingJsonObject.toString();
        } catch (Exception exc) {
            Log.e("UploadDataAsyncData", "trainingDataJSON: exc: " + exc);
            return "";
        }
    }

}
