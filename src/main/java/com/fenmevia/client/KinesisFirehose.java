/*
 * Builds analytics event records and sends them to an Amazon Kinesis Data Firehose stream. It uses
 * one lazily created instance holding a disk-backed recorder authenticated through a Cognito
 * credentials provider. A caller usually builds an event with getEventRecordJson, which may use
 * convertImageTypeFieldName and getIdCaptureEventCount for labels. The caller then passes it to
 * saveKinesisRecords, which merges it over common fields drawn from ImageProcessingSDK. When the
 * SDK-wide flag is on, saveKinesisRecords queues the merged record and starts a background submit.
 * getIdCaptureEventCount shares capture-count state with FormData.
 */
package com.fenmevia.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.FormData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KinesisFirehose {

    /**
     * Lazily created shared instance; getInstance is the only place that assigns it.
     */
    private static KinesisFirehose kinesisInstance = null;
    /**
     * Queues records as files under the app cache directory until submitAllRecords sends them.
     */
    private KinesisFirehoseRecorder firehoseRecorder;
    private String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    private String FIREHOSE_STREAM_NAME = "YOUR_FIREHOSE_STREAM_NAME";
    /**
     * The same region is handed to both the credentials provider and the recorder.
     */
    private Regions region = Regions.US_WEST_2;

    /**
     * Builds a Cognito caching credentials provider, then builds a Firehose recorder that stores
     * pending records in the context's cache directory.
     */
    private KinesisFirehose(Context context) {
        File dir = context.getCacheDir();

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, IDENTITY_POOL_ID, region);
        firehoseRecorder = new KinesisFirehoseRecorder(dir, region, credentialsProvider);

    }

    /**
     * Creates the instance on the first call using that call's context; every later call returns
     * the same object and ignores its context argument.
     */
    public static KinesisFirehose getInstance(Context context) {
        if (kinesisInstance == null) {
            kinesisInstance = new KinesisFirehose(context);
        }
        return kinesisInstance;
    }

    /**
     * Starts from the common fields, then copies each event key over them, so an event key equal
     * to a common key such as "User ID" replaces it. Every value is written as a string through
     * optString, so nested objects become their JSON text. A null event sends only the common
     * fields.
     */
    public void saveKinesisRecords(Context con, JSONObject eventJsonObject) {
        JSONObject finalObject = getCommonJSON();
        if (eventJsonObject != null) {
            String key = null;
            String value = null;

            Iterator<String> keysItr = eventJsonObject.keys();
            while (keysItr.hasNext()) {
                key = keysItr.next();
                value = eventJsonObject.optString(key);

                try {
                    finalObject.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Logs the merged record whether or not sending is enabled.
        Log.d("KinesisFirehose", "##########FIREHOSE_STREAM_DATA###########" + finalObject);

        // The record is queued and flushed only when this flag is on; otherwise it is built and
        // logged, then dropped.
        if (ImageProcessingSDK.enableKinesisFirehose) {
            firehoseRecorder.saveRecord(finalObject.toString(), FIREHOSE_STREAM_NAME);
            submitKinesisRecords(con);
        }
    }

    /**
     * Runs submitAllRecords inside an AsyncTask because it performs network I/O, which Android
     * rejects on the main thread.
     */
    public void submitKinesisRecords(final Context con) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    firehoseRecorder.submitAllRecords();
                } catch (AmazonClientException ace) {
                    // Unsent records stay queued in the recorder and go out on the next submit.
                    Log.e("KinesisFirehose", "Failed to submit Firehose records", ace);
                }

                return null;
            }
        }.execute();

    }

    /**
     * Chooses Environment by substring test on the SDK URL, checking demo, then uat, then kyc, so
     * a URL containing both "demo" and "kyc" gives SDK_Demo. A blank URL or a URL with no match
     * leaves Environment empty.
     */
    private JSONObject getCommonJSON() {
        String environmentName = "";
        if (!SdkUtils.isBlank(ImageProcessingSDK.getInstance().getUrl())) {
            if (ImageProcessingSDK.getInstance().getUrl().contains("demo")) {
                environmentName = "SDK_" + "Demo";
            } else if (ImageProcessingSDK.getInstance().getUrl().contains("uat")) {
                environmentName = "SDK_" + "Uat";
            } else if (ImageProcessingSDK.getInstance().getUrl().contains("kyc")) {
                environmentName = "SDK_" + "Kyc";
            }
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("Comapny ID", ImageProcessingSDK.getInstance().getCompanyId());
            jobj.put("Product ID", ImageProcessingSDK.getInstance().getProductID());
            jobj.put("User ID", ImageProcessingSDK.getInstance().getLoginID());
            jobj.put("Device", Build.MODEL);
            jobj.put("OS", getOSVersion());
            jobj.put("Environment", environmentName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    /**
     * Builds the per-event object with fixed key names for saveKinesisRecords to merge. A null
     * argument leaves its key out, because org.json's put with a null value removes the mapping.
     */
    public static JSONObject getEventRecordJson(String formKey, String screenName,
                                                String fieldName, String fieldValue, String eventType, String eventExecutionTime, String eventTimestamp) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("Form Key", formKey);
            jobj.put("Screen Name", screenName);
            jobj.put("Field Name", fieldName);
            jobj.put("Field Value", fieldValue);
            jobj.put("Event Type", eventType);
            jobj.put("Event Execution Time", eventExecutionTime);
            jobj.put("Event Timestamp", eventTimestamp);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;

    }

    /**
     * Produces "Android-" plus the release string, followed by the name of every
     * Build.VERSION_CODES constant whose value equals SDK_INT. If several constants share that
     * value, all their names are appended; if none match, only the release remains.
     */
    public String getOSVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append("Android-").append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The constants are static, so getInt ignores the receiver object. A failed read
                // keeps -1, which never equals a real SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" ").append(fieldName);
            }
        }

        return builder.toString();
    }


    /**
     * Maps an ImageType name, compared case-insensitively, to a display label. FRONT_PROCESSED,
     * BACK_PROCESSED and any unmatched string pass through unchanged, and a null argument throws
     * NullPointerException.
     */
    public static String convertImageTypeFieldName(String imageType) {
        String fieldName = "";
        if (imageType.equalsIgnoreCase(ImageType.BACK.toString())) {
            fieldName = "Capture ID Back";
        } else if (imageType.equalsIgnoreCase(ImageType.FRONT.toString())) {
            fieldName = "Capture ID Front";
        } else if (imageType.equalsIgnoreCase(ImageType.GENERIC_DOCUMENT.toString())) {
            fieldName = "Capture ID Generic Document";
        } else if (imageType.equalsIgnoreCase(ImageType.SNIPPET_CAPTURE.toString())) {
            fieldName = "Capture ID Snippet";
        } else if (imageType.equalsIgnoreCase(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
            fieldName = "Capture ID Slanted";
        } else if (imageType.equalsIgnoreCase(ImageType.FRONT_SECONDARY.toString())) {
            fieldName = "Capture ID Front Secondary";
        } else if (imageType.equalsIgnoreCase(ImageType.BACK_SECONDARY.toString())) {
            fieldName = "Capture ID Back Secondary";
        } else {
            fieldName = imageType;
        }
        return fieldName;
    }

    /**
     * Reads a single-entry count map kept in FormData. If its first key equals
     * capKey, the method returns "Camera" plus the stored count and stores count+1; otherwise it
     * replaces the map with capKey→1 and returns "Camera". Example: with {FRONT=1}, "front" gives
     * "Camera1" and stores FRONT=2; a later "BACK" gives "Camera" and leaves {BACK=1}.
     */
    public static String getIdCaptureEventCount(String capKey) {
        String camera = "Camera";
        HashMap<String, Integer> countsMap = new HashMap<>();
        if (FormData.getCaptureCounts() != null && FormData.getCaptureCounts().size() > 0) {
            // Only the first entry is read, and the session map is always replaced with a fresh
            // one-entry map, so one key at a time is tracked.
            Map.Entry<String, Integer> next = FormData.getCaptureCounts().entrySet().iterator().next();
            String key = next.getKey();
            int count = next.getValue();
            if (key.equalsIgnoreCase(capKey)) {
                camera = camera + "" + count++;
                countsMap.put(key, count);
                FormData.setCaptureCounts(countsMap);
            } else {
                countsMap.put(capKey, 1);
                FormData.setCaptureCounts(countsMap);
            }
        } else {
            countsMap.put(capKey, 1);
            FormData.setCaptureCounts(countsMap);
        }
        return camera;
    }
}
