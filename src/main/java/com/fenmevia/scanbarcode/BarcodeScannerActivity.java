/*
 * Launches the ZXing embedded scanner with a prompt and a portrait or landscape capture screen,
 * then turns its result into a content/format/image map that goes to the SDK's barcode listener
 * before the activity finishes. On success, the format and content are kept in static fields and a
 * Base64 PNG of the scan image is stored in FormData. buildXml later reads all three
 * to produce the BarCode_Data element. MLkitBarcodeScannerActivity writes the same statics, so
 * buildXml serves both scanners. Every exit path reports a status and then finishes.
 */
package com.fenmevia.scanbarcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.ScanBarcodeListener;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

public class BarcodeScannerActivity extends AppCompatActivity {

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "", productId = "", productName = "";
    private String barcodeInstruction = "";
    private String additionalDataJson="";
    /**
     * Static so they outlive this activity: both scanner activities set them on a successful scan,
     * and buildXml reads them and emits nothing while either is blank.
     */
    public static String barcodeFormat="";
    public static String barcodeContent="";
    private boolean scanStarted = false;
    /**
     * Read once in onCreate and reused when the permission callback relaunches the scanner.
     */
    private boolean portraitMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        portraitMode = ImageProcessingSDK.getIsBarcodeScreenPortrait();

        if(portraitMode){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Applied before the default prompt string is read below.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());

        // The launching intent must carry this bundle; without it the reads below throw a
        // NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("BARCODE_SCAN_BUNDLE");

        loginId = bundle.getString("loginId");
        password = bundle.getString("password");
        applicationCode = bundle.getString("applicationCode");
        merchantId = bundle.getString("merchantId");
        productId = bundle.getString("productId");
        productName = bundle.getString("productName");
        idServerUrl = bundle.getString("IDServerUrl");
        // When a key is missing, additionalDataJSON falls back to an empty string and the
        // instruction falls back to the barcode_scan text.
        additionalDataJson =  bundle.getString("additionalDataJSON", "");
        barcodeInstruction = bundle.getString("barcodeinstructiondata", getString(R.string.barcode_scan));

        // The scan starts at once when the camera is allowed, else after onRequestPermissionsResult;
        // its outcome arrives in onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchScanner(portraitMode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    /**
     * Handles request code 0 for the camera. A grant relaunches the scanner; a denial reports
     * PERMISSION_NOT_GRANTED with a null map and closes. An empty grantResults array does nothing
     * and leaves the activity open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if(grantResults.length > 0) {
                    boolean canUseCamera = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (canUseCamera) {
                        launchScanner(portraitMode);
                    } else {
                        // The SDK's image-processing listener takes priority; otherwise the
                        // general SDK listener is cast to ScanBarcodeListener. Every outcome below
                        // repeats this dispatch.
                        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else {
                            ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                        finish();
                        // After finish(), the requested orientation is reset to portrait, as on
                        // every exit path in this class.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        }
    }

    /**
     * The prompt value "show_default" is a marker for the barcode_scan string; any other value,
     * including the bundle default, is shown as given. The flag picks the portrait or landscape
     * CaptureActivity subclass. Enabling the barcode image makes the result carry a saved image
     * path, which onActivityResult encodes. All symbologies are accepted.
     */
    private void launchScanner(boolean portrait) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        if (barcodeInstruction.equalsIgnoreCase("show_default")) {
            integrator.setPrompt(getString(R.string.barcode_scan));
        } else {
            integrator.setPrompt(barcodeInstruction);
        }
        if (portrait) {
            integrator.setCaptureActivity(BarcodeScannerViewPortrait.class);
        } else {
            integrator.setCaptureActivity(BarcodeScannerViewLandscape.class);
        }
        integrator.setBarcodeImageEnabled(true);
        integrator.setBeepEnabled(false);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    /**
     * parseActivityResult returns null for request codes that are not the integrator's, and those
     * go to the superclass. A result with null contents means no barcode was read and is reported
     * as OPERATION_CANCEL.
     */
    @Override
    // Get the results:
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HashMap<String, String> map = new HashMap<>();
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() == null) {
                map.put("content", "");
                map.put("format", "");
                map.put("defaultBarcodeImage", "");

                if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                } else {
                    ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished( null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
                finish();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                try{
                    // A null path makes new File throw. A missing file leaves bmp null, so
                    // encodeBitmap throws. Both cases end in the catch below.
                    String imgPath = result.getBarcodeImagePath();
                    Bitmap bmp = null;
                    File imgFile = new  File(imgPath);
                    if(imgFile.exists()){
                        bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    }

                    String encoded = encodeBitmap(bmp);

                    // Base64.DEFAULT breaks its output into 76-character lines; removing the
                    // breaks keeps the image as one continuous string for the map and the XML.
                    encoded = encoded.replaceAll("[\r\n]+", "");

                    map.put("content", result.getContents());
                    map.put("format", result.getFormatName());
                    map.put("defaultBarcodeImage", encoded);

                    // Kept statically for buildXml, while the encoded image is stored in the
                    // session.
                    barcodeFormat = result.getFormatName();
                    barcodeContent = result.getContents();

                    FormData.setBarcodeImage(encoded);

                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(map, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(map, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    finish();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (Exception e){
                    e.printStackTrace();
                    map.put("content", "");
                    map.put("format", "");
                    map.put("defaultBarcodeImage", "");
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
                    } else {
                        ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
                    }
                    finish();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The Base64 text contains line breaks,
     * and a null bitmap throws a NullPointerException.
     */
    public static String encodeBitmap(Bitmap originalImage){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        originalImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Returns an empty string unless format, content and session image are all non-blank. Type and
     * content are HTML-escaped, so a&b becomes a&amp;b. The image element holds
     * ImageUtils.buildImageUploadJson's output for the stored image and the id from
     * SessionState.ensureSessionId.
     */
    public static String buildXml() {
        StringBuilder sb=new StringBuilder();
        if(SdkUtils.isBlank(barcodeFormat) || SdkUtils.isBlank(barcodeContent) || SdkUtils.isBlank(FormData.getBarcodeImage()))
        {
            sb.append("");
        }else{
            sb.append("<BarCode_Data>")
                    .append("<BarCode_Type>"+TextUtils.htmlEncode(barcodeFormat) + "</BarCode_Type>")
                    .append("<BarCode_Content>"+TextUtils.htmlEncode(barcodeContent) + "</BarCode_Content>")
                    .append("<BarCode_Image>"+ ImageUtils.buildImageUploadJson(FormData.getBarcodeImage(),SessionState.ensureSessionId())+"</BarCode_Image>")
                    .append("</BarCode_Data>");
        }

        return sb.toString();
    }
}
