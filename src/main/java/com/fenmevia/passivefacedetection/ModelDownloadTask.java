/*
 * Fetches an encrypted face model from the server on a background thread and installs it.
 * downloadModel posts an XML request with the credentials and key ids, parses the reply into
 * responseFields, and downloads only when the offered key id differs from the one kept in
 * FormData. downloadFile streams the file to disk and checks it with loadModelFile, which decrypts
 * it and builds a throwaway interpreter. Success records the model name and server URL in
 * preferences, while failure deletes the file and tries again. Both retry paths share the attempts
 * counter, so at most three tries are made.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;

import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.helpers.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.tensorflow.lite.Interpreter;

public class ModelDownloadTask extends AsyncTask<String, String, String> {
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String applicationCode = "";
    private String keyUniqueId = "";
    private String previousKeyUniqueId = "";
    private String modelDirectory = "";
    private static String logTag = "PassiveTrainingModelDataDownload";
    private Activity activity;
    public static String MODEL_FILE_NAME_EXTRA = "MODEL_FILE_NAME";
    /**
     * Filled from the parsed reply. It stays empty when the reply is blank, and an empty map makes
     * downloadModel stop.
     */
    Map<String, String> responseFields = new HashMap<>();
    public static  String SAVE_URL_EXTRA = "SAVE_URL";
    // downloads tried so far; an invalid or failed download is tried again up to MAX_ATTEMPTS in all
    private static final int MAX_ATTEMPTS = 3;
    private int attempts = 0;

    public ModelDownloadTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String appCode, String keyUniqueId, String modelDirectory, String previousKeyId) {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.applicationCode = appCode;
        this.keyUniqueId = keyUniqueId;
        this.modelDirectory = modelDirectory;
        this.previousKeyUniqueId = previousKeyId;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... params) {

        downloadModel();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private void downloadModel(){
        String response = "";
        try {
            String requestXml = buildRequestXml(loginId, password, merchantId, keyUniqueId, this.previousKeyUniqueId, applicationCode);
            // the logged copy carries a masked password
            SdkUtils.logBlock("ModelTrainingDataDownload Request XML", buildRequestXml(loginId, "****", merchantId, keyUniqueId, this.previousKeyUniqueId, applicationCode));
            response = new HttpXmlClient(true).postXmlLogged(requestXml, serverUrl, false);
            SdkUtils.logBlock("ModelTrainingDataDownload Response XML", response);
            // A blank reply leaves responseFields as it was, empty on a first run, and then
            // nothing is downloaded.
            if (!SdkUtils.isBlank(response)){
                responseFields = XmlResponseParser.parseParameterMap(response);
            }
            if (!responseFields.isEmpty()) {
                if (responseFields.size() > 0) {
                    String keyInfo = "";
                    // The previous public key is stored even if no download follows. downloadFile
                    // clears it again after a valid install.
                    FormData.setExtraFieldTwo(responseFields.get("PreviousPublicKey"));
                    // With no KeyUniqueId in the reply, keyInfo stays empty, and the download is
                    // skipped when the stored key id is also empty.
                    if (!SdkUtils.isBlank(responseFields.get("KeyUniqueId"))) {
                        keyInfo = responseFields.get("KeyUniqueId");
                    }
                    String fileName = responseFields.get("Name");
                    if (!SdkUtils.isBlank(responseFields.get("URL"))) {
                        // The URL arrives XML-escaped, so &amp; is turned back into & before use;
                        // a?x=1&amp;y=2 becomes a?x=1&y=2.
                        String url = responseFields.get("URL").replace("&amp;", "&");
                        // The file is written under the fixed model file name. The server-supplied
                        // Name is only saved to preferences.
                        String modelFilePath = this.modelDirectory + File.separator + SdkPaths.faceModelFileName;
                        // download only when the server offers a key other than the stored one
                        if (!keyInfo.equals(FormData.getExtraFieldFour())) {
                            downloadFile(url, modelFilePath, fileName);
                        }
                    }
                }
            }

        } catch (Exception e){
            // Any error, such as a network or parse failure, is only printed. The task then ends
            // with a null result.
            e.printStackTrace();
        }

    }

    /**
     * Builds the request body with every caller value escaped. The previous key element appears
     * only when that id is non-blank. Type and ResponseType are fixed and ask for the passive face
     * model as a URL.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String keyUniqueId, String previousKeyUniqueId, String applicationCode){
        StringBuilder sb = new StringBuilder();

        sb.append("<ThirdPartyTrainingDataDownloadRq>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" +escapeXml(loginId) +"</Login_Id>")
                .append("<Application_Code>" +escapeXml(applicationCode) +"</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" +escapeXml(password) +"</Password>")
                .append("<Merchant_Id>" +escapeXml(merchantId) +"</Merchant_Id>")
                .append("</Security_Data>")
                .append("<TrainingDataDetails>")
                .append("<KeyInfo>")
                .append("<KeyUniqueId>" +escapeXml(keyUniqueId) +"</KeyUniqueId>")
                .append(previousKeyXml(previousKeyUniqueId))
                .append("</KeyInfo>")
                .append("<TrainingData>")
                .append("<Type>PassiveFaceTrainingModel</Type>")
                .append("<ResponseType>URL</ResponseType>")
                .append("</TrainingData>")
                .append("</TrainingDataDetails>")
                .append("</ThirdPartyTrainingDataDownloadRq>");

        return sb.toString();
    }

    /**
     * Replaces & first so that the entities added after it are not escaped a second time; a<b&c
     * becomes a&lt;b&amp;c. A null value comes back as null, and string concatenation then writes
     * it as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }


    /**
     * The directory argument is the model file path itself, as downloadModel passes it. Returns
     * true once the bytes are written, even if validation then fails and a retry starts. When an
     * exception is thrown it returns the retried call's result, or false after the last attempt.
     */
    public boolean downloadFile(String fileUrl, String directory, String modelName) {
        boolean success = false;
        HttpURLConnection conn = null;
        OutputStream bufferedOutputStream = null;
        InputStream inputStream = null;

            try {
                URLConnection connection = new URL(fileUrl).openConnection();
                if(connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            // Delegates to the platform's default verifier, so host checking
                            // matches a connection without this wrapper.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        }
                    };

                    httpsConnection.setHostnameVerifier(hostnameVerifier);
                }
                conn = (HttpURLConnection) connection;


                conn.setRequestProperty("Content-Encoding", "gzip");
                conn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
                conn.setRequestProperty("Accept-Encoding-IDM-SDK", "gzip");
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                }

                inputStream = conn.getInputStream();
                bufferedOutputStream =  new FileOutputStream(directory);

                byte[] data = new byte[4096];

                int byteCount;


                while ((byteCount = inputStream.read(data)) != -1) {
                    bufferedOutputStream.write(data, 0, byteCount);

                }

                success = true;

                // On a valid model, the model name, the downloaded flag and the server URL are
                // recorded, and extra fields two and four are reset to empty.
                if (loadModelFile(directory)){
                    PreferenceUtils.putPreference(activity, MODEL_FILE_NAME_EXTRA, modelName);
                    ImageProcessingSDK.setIsModelDownloaded(true);
                    FileUtils.deleteSubdirectoriesExcept(SdkPaths.faceModelDirWithSep, SdkPaths.defaultPath);
                    FormData.setExtraFieldFour("");
                    FormData.setExtraFieldTwo("");
                    PreferenceUtils.putPreference(activity, SAVE_URL_EXTRA, serverUrl);
                }else {
                    // An invalid file is deleted and the whole request is repeated, which asks the
                    // server for a fresh URL, as long as attempts stays below MAX_ATTEMPTS.
                    FileUtils.deleteDirectory(directory);
                    ImageProcessingSDK.setIsModelDownloaded(false);
                    if (++attempts < MAX_ATTEMPTS) downloadModel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.deleteDirectory(directory);
                ImageProcessingSDK.setIsModelDownloaded(false);
                // An exception retries the same URL directly, without asking the server again. The
                // shared counter caps both retry paths together.
                if (++attempts < MAX_ATTEMPTS) return this.downloadFile(fileUrl, directory, modelName);
                return false;

            } finally {
                try{
                    if (bufferedOutputStream != null){
                        bufferedOutputStream.close();
                    }
                    if (inputStream != null){
                        inputStream.close();
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
                if (conn != null){
                    conn.disconnect();
                }
            }

        return success;
    }



    /**
     * Returns true only when the file exists, decrypts with the key held in FormData extra field
     * one, and yields bytes an Interpreter accepts. The interpreter is closed at once, so this
     * only validates. The bytes go into a direct buffer in native byte order, the form the
     * Interpreter constructor takes.
     */
    public static boolean loadModelFile(String directory){
        boolean isValid = false;
        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        EncryptedModelLoader modelLoader = new EncryptedModelLoader(directory,FormData.getExtraFieldOne());
        if (modelLoader.getDecryptedModel() != null){
            ByteBuffer byteModel = ByteBuffer.allocateDirect(modelLoader.getDecryptedModel().length);
            byteModel.order(ByteOrder.nativeOrder());
            byteModel.put(modelLoader.getDecryptedModel());
            try {
                Interpreter interpreter = new Interpreter(byteModel, options);
                interpreter.close();

                isValid = true;

            } catch (Exception e) {
                Log.d(logTag, "Unable to Load model from Path" + e.getMessage());
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Returns the element holding the escaped id, or an empty string for a blank id so the request
     * leaves the element out.
     */
    public static String previousKeyXml(String previousKeyUniqueId) {
        StringBuilder sb = new StringBuilder();
        if (!SdkUtils.isBlank(previousKeyUniqueId)) {
            sb.append("<PreviousKeyUniqueId>" + escapeXml(previousKeyUniqueId) + "</PreviousKeyUniqueId>");
        }else{
            sb.append("");
        }
        return sb.toString();
    }
}
