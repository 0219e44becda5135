/*
 * Each SDK callback is turned into one readable line by report, so received holds the
 * initialization line first and, after a successful start, the signature line; its size shows how
 * far the flow got.
 */
package com.fenmevia.example;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.InitializationResultListener;
import com.fenmevia.client.Response;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SignatureCaptureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part of using the SDK: a host screen sets itself as the SDK's listener, initializes
 * the SDK against the image-processing server whose URL it is given, and once that succeeded
 * starts one job, the signature capture. It keeps each answer the SDK gives in {@link #received}.
 */
public class HostExampleActivity extends AppCompatActivity
        implements InitializationResultListener, SignatureCaptureListener {

    /**
     * Intent extra the launcher fills with the stub server's URL.
     */
    public static final String EXTRA_SERVER_URL = "server_url";

    /**
     * Public so a test can read it directly.
     */
    public final List<String> received = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initializeAsync so the initialization result reaches
        // onInitializationResultAvailable here.
        ImageProcessingSDK.getInstance().setSDKResponseListener(this);
        ImageProcessingSDK.initializeAsync(this, getIntent().getStringExtra(EXTRA_SERVER_URL),
                "demo_user", "demo_password", "demo_merchant", 1, "Identity_Validation_and_Face_Matching",
                "en", false, false);
    }

    @Override
    public void onInitializationResultAvailable(Map<String, String> resultMap, Response response) {
        report("initialization", resultMap, response);
        // Any other status stops the flow after the first line.
        if (response.getStatusCode() == ResponseStatusCode.SUCCESS.getStatusCode()) {
            ImageProcessingSDK.getInstance().captureSignature(this);
        }
    }

    @Override
    public void onCaptureSignatureFinished(Map<String, String> resultMap, Response response) {
        report("signature capture", resultMap, response);
    }

    private void report(String job, Map<String, String> resultMap, Response response) {
        // Line shape: job, status code and quoted message, then each map entry.
        StringBuilder line = new StringBuilder(job).append(": status ").append(response.getStatusCode())
                .append(" \"").append(response.getStatusMessage()).append("\"");
        if (resultMap != null) {
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                // String.valueOf turns a null value into the text null instead of failing.
                String value = String.valueOf(entry.getValue());
                line.append(", ").append(entry.getKey()).append("=")
                        .append(value.length() > 40 ? value.substring(0, 40) + "... (" + value.length() + " chars)" : value);
            }
        }
        received.add(line.toString());
        Log.i("HostExample", line.toString());
    }
}
