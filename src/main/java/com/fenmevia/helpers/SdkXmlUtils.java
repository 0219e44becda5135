/*
 * Builds the XML fragments of a request payload and also offers device, timing and OpenCV geometry
 * helpers. The payload data is read from static state held by other classes, among them FormData,
 * GeoLocation, ImageProcessingSDK, SdkConfig and the capture activities. Most build methods return
 * either a complete element or an empty string when their inputs are blank, so callers can
 * concatenate the results in order without checks. The exceptions are buildAdditionalDataXml and
 * buildVideoConferenceXml, which always produce output. The timer methods share one static start
 * time, so startTimer must run before elapsedMillis for the value to mean anything. Contour
 * selection chains sortByValue and intersectionOverUnion to keep large boxes and drop the smaller
 * boxes that overlap them.
 */
package com.fenmevia.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.CalveRia.GenerateXsltTask;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.imageprocessing.EmployeeCreateTask;
import com.fenmevia.imageprocessing.EmployeeUpdateTask;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.GenericDocTask;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.VerifyAddressTask;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.videorecording.VideoRecordingFragment2;
import com.fenmevia.voicerecording.VoiceRecordingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SdkXmlUtils
{
    /**
     * Start time shared by startTimer and elapsedMillis. It stays 0 until startTimer runs, so an
     * earlier elapsedMillis call returns the milliseconds since the epoch. It is a single
     * unsynchronized static, so two overlapping timings overwrite each other.
     */
    static long startTimeMillis = 0;
    public static void startTimer()
    {
        startTimeMillis = System.currentTimeMillis();
    }
    /**
     * Delegates to elapsedMillis, so both names give the same value.
     */
    public static long getElapsedMillis()
    {
        return elapsedMillis();
    }
    public static long elapsedMillis()
    {
        // Gives the wall-clock difference. A change to the device clock between the two calls
        // shows up in the result and can make it negative.
        return System.currentTimeMillis() - startTimeMillis;
    }
    public static String formatTimestamp(long timestampMillis)
    {
        // The hh pattern is a 12-hour clock with no AM/PM marker, so 01:00 and 13:00 on the same
        // day format identically. The time is rendered in the device's default time zone.
        return android.text.format.DateFormat.format("dd/MM/yyyy hh:mm:ss", timestampMillis).toString();
    }
    /**
     * The fingerprint JSON is wrapped in Fingerprint_Enrolment only when it is non-blank. The
     * voice and video fragments are always appended and may themselves be empty, so the
     * Biometric_Information wrapper is emitted even when every part is empty.
     */
    public static String getEnrolmentXml()
    {
        StringBuilder bldr = new StringBuilder();

        String fingerprintDataJson = getFingerprintDataJson();
        if(!SdkUtils.isBlank(fingerprintDataJson))
        bldr.append("<Biometric_Information>")
                .append("<Fingerprint_Enrolment>")
                .append(fingerprintDataJson)
                .append("</Fingerprint_Enrolment>")
                .append(VoiceRecordingActivity.getVoiceDataXml())
                .append(buildVideoDataXml())
                .append("</Biometric_Information>");
        else
            bldr.append("<Biometric_Information>")
                    .append(VoiceRecordingActivity.getVoiceDataXml())
                    .append(buildVideoDataXml())
                    .append("</Biometric_Information>");

        return bldr.toString();
    }

    /**
     * Mirrors getEnrolmentXml exactly, except that the fingerprint JSON goes inside
     * Fingerprint_Verification instead of Fingerprint_Enrolment.
     */
    public static String getVerificationXml()
    {
        StringBuilder bldr = new StringBuilder();

        String fingerprintDataJson = getFingerprintDataJson();
        if(!SdkUtils.isBlank(fingerprintDataJson))
        bldr.append("<Biometric_Information>")
                .append("<Fingerprint_Verification>")
                .append(fingerprintDataJson)
                .append("</Fingerprint_Verification>")
                .append(VoiceRecordingActivity.getVoiceDataXml())
                .append(buildVideoDataXml())
                .append("</Biometric_Information>");
        else
            bldr.append("<Biometric_Information>")
                    .append(VoiceRecordingActivity.getVoiceDataXml())
                    .append(buildVideoDataXml())
                    .append("</Biometric_Information>");

        return bldr.toString();
    }
    /**
     * Serializes every captured fingerprint template into one upload JSON string. It returns an
     * empty string when the template map is null or empty. The per-finger arrays are collected
     * into an inner object, which is then stored as a string under fileContent.
     */
    public static String getFingerprintDataJson()
    {
        String fingerprintDataJson = "";

        HashMap<String, ArrayList<FingerprintRecord>> finger_records = FormData.getFingerprintTemplates();

        if(null != finger_records && finger_records.size() > 0)
        {
            JSONObject masterJson = new JSONObject();

            // The map is a HashMap, so its keys are visited in no defined order. The "last" record
            // whose model, serial number and type survive is therefore not predictable when more
            // than one key is present.
            String model = "", serialnumber = "", type = ""; // just take the last one

            for (String key : finger_records.keySet())
            {
                ArrayList<FingerprintRecord> records = finger_records.get(key);
                JSONArray array = new JSONArray();

                // Records are added in list order. Each record overwrites model, serialnumber and
                // type, so only the values of the final record visited reach the outer JSON.
                for (FingerprintRecord record : records)
                {
                    array.put(record.getData());
                    model = record.getModel();
                    serialnumber = record.getSerialNumber();
                    type = record.getType();
                }
                try {
                    // FORMAT is rewritten for every key, so it ends as the type of the last record
                    // seen. A key whose list is empty still reaches this put and re-puts the type
                    // left over from an earlier key.
                    masterJson.put("FORMAT",type);
                    // Example: a key K holding records r1 and r2 gives {"FORMAT": type of r2, "K":
                    // [data of r1, data of r2]} in the inner object.
                    masterJson.put(key,array);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            JSONObject json = new JSONObject();
            try{
                json.put("fileUploadType","Y");
                json.put("isFP","Y");
                json.put("name","FP Data");
                json.put("model",model);
                json.put("serialnumber",serialnumber);
                json.put("type",type);
                // masterJson is put as a string, not as a nested object, so it appears escaped
                // inside the outer JSON text.
                json.put("fileContent",masterJson.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            fingerprintDataJson = json.toString();
        }
        return fingerprintDataJson;
    }

    public static String buildAdditionalDataXml(String additionalDataJson,String loginId, String merchantId, Context context){
        // Passing null leaves the custom product object empty, so no custom elements are emitted.
        return buildAdditionalDataXml(additionalDataJson, loginId, merchantId, context, null);
    }

    /**
     * Output order is: one element per key of additionalDataJson, then the custom product
     * elements, then the company, login, merchant, SDK version and metadata elements, then an
     * optional GeoLocation element. After these come the document fields, the third-document XML
     * and the parsed barcode data. Those last three are fetched before any parsing happens and are
     * appended even if the JSON parsing fails.
     */
    public static String buildAdditionalDataXml(String additionalDataJson,String loginId, String merchantId, Context context,String customProductJson){
        String fieldsData = GenericDocTask.buildDocFields();
        String thirdDocXML  = ImagePreviewActivity.buildThirdDocumentXml();
        String parsedBarcodeData = GenerateXsltTask.getParsedBarcodeData();

        JSONObject customProductJSON = new JSONObject();
        // The custom JSON is expected to hold an Additional_Data object. Each of its keys becomes
        // an element whose value is resolved by getImageForType.
        if(!SdkUtils.isBlank(customProductJson))
        {
            try {
                customProductJSON = new JSONObject(customProductJson);
                customProductJSON = customProductJSON.optJSONObject("Additional_Data");
            } catch (Exception e) {
                Log.e("SDK","getAdditionDataXMLNode custom product exc: "+e);
            }

            // optJSONObject yields null when Additional_Data is missing or is not an object.
            // Resetting to an empty object keeps the keys() call below from throwing a
            // NullPointerException.
            if(null==customProductJSON)
                customProductJSON = new JSONObject();

        }

        StringBuilder bldr = new StringBuilder();
        try
        {
            JSONObject json = new JSONObject();
            // A blank input leaves an empty object, so the loop adds nothing. Malformed JSON
            // throws a JSONException, which skips every element from here through GeoLocation;
            // only the trailing document and barcode data are still appended.
            if(!SdkUtils.isBlank(additionalDataJson))
               json = new JSONObject(additionalDataJson);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The key is written verbatim as the element name, so keys must already be valid
                // XML names. Only the values are escaped.
                bldr.append("<" + key + ">");
                // For each recognized key, matched case-insensitively, a non-blank static override
                // in ImageProcessingSDK wins over the JSON value. Example: {"Service_ID":"A"} with
                // initServiceID set to "B" yields <Service_ID>B</Service_ID>. With initServiceID
                // blank it yields <Service_ID>A</Service_ID>. Unrecognized keys always take the
                // JSON value.
                if(key.equalsIgnoreCase("Service_ID"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.initServiceID))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.initServiceID));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }
                else if(key.equalsIgnoreCase("Manual_Review_Required")){
                    if(!SdkUtils.isBlank(ImageProcessingSDK.manualReviewRequired))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.manualReviewRequired));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }
                else if(key.equalsIgnoreCase("Bypass_Age_Validation"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.bypassAgeValidation))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.bypassAgeValidation));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }
                else if(key.equalsIgnoreCase("Bypass_Name_Matching"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.bypassNameMatching))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.bypassNameMatching));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }else if(key.equalsIgnoreCase("Deduplication_Required"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.deduplicationRequired))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.deduplicationRequired));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }else if(key.equalsIgnoreCase("POST_Data_API_Required"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.postDataAPIRequired))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.postDataAPIRequired));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                } else if(key.equalsIgnoreCase("Send_Input_Images_in_POST"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.sendInputImagesPOST))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.sendInputImagesPOST));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                } else if(key.equalsIgnoreCase("Send_Processed_Images_in_POST"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.sendProcessedImagesPOST))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.sendProcessedImagesPOST));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }else if(key.equalsIgnoreCase("Deduplication_Manual_Review_Required"))
                {
                    if(!SdkUtils.isBlank(ImageProcessingSDK.deduplicationManualReviewRequired))
                        bldr.append(StringEscapeUtils.escapeXml10(ImageProcessingSDK.deduplicationManualReviewRequired));
                    else
                        bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                }
                else
                    bldr.append(StringEscapeUtils.escapeXml10(json.optString(key)));
                // The closing tag reuses the key exactly as spelled in the JSON, so its case
                // matches the opening tag.
                bldr.append("</" + key + ">");
            }

            iterator = customProductJSON.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Each custom value is a type token. Known tokens are replaced by captured data,
                // while an unknown token passes through as literal text.
                String data = getImageForType( customProductJSON.optString(key));

                // Uses the XML 1.1 escaper, unlike the escapeXml10 calls elsewhere. The two differ
                // in how they treat control characters.
                data = StringEscapeUtils.escapeXml11(data);
                bldr.append("<" + key + ">").append(data).append("</" + key + ">");
            }
            // String.valueOf turns a null company name or id into the literal text "null" rather
            // than omitting the element.
            bldr.append("<Company_Name>"+StringEscapeUtils.escapeXml10(String.valueOf(ImageProcessingSDK.getCompanyName()))+"</Company_Name>");
            bldr.append("<Company_ID_For_Customer>"+StringEscapeUtils.escapeXml10(String.valueOf(ImageProcessingSDK.getCompanyId()))+"</Company_ID_For_Customer>");
            bldr.append("<IntrinsicLoginID>"+StringEscapeUtils.escapeXml10(String.valueOf(loginId))+"</IntrinsicLoginID>");
            bldr.append("<IntrinsicMerchantID>"+StringEscapeUtils.escapeXml10(String.valueOf(merchantId))+"</IntrinsicMerchantID>");
            // Inserted without escaping, unlike the surrounding values.
            bldr.append("<IntrinsicSDKVersion>"+getSdkVersionName(context)+"</IntrinsicSDKVersion>");
            // The device info is inserted raw, so any markup it contains becomes part of the
            // document.
            bldr.append("<Metadata>"+FormData.getDeviceInfo()+"</Metadata>");
            // Both coordinates must be non-blank and non-zero. Non-numeric text makes
            // Float.parseFloat throw a NumberFormatException. The JSONException handler below does
            // not catch it, so it propagates to the caller.
            if(!SdkUtils.isBlank(GeoLocation.getLatitude())
                    && !SdkUtils.isBlank(GeoLocation.getLongitude())
                    && 0.0f != Float.parseFloat(GeoLocation.getLatitude())
                    && 0.0f != Float.parseFloat(GeoLocation.getLongitude())){
                String geoLocation = GeoLocation.getLatitude() + ", " + GeoLocation.getLongitude();
                // Example: latitude "12.5" and longitude "-3.1" give <GeoLocation Latitude="12.5"
                // Longitude="-3.1">12.5, -3.1</GeoLocation>.
                bldr.append("<GeoLocation Latitude=\""+GeoLocation.getLatitude()+"\"" +" Longitude=\""+GeoLocation.getLongitude()+"\">"+geoLocation+"</GeoLocation>");
            }
        } catch (JSONException e)
        {
            Log.e("SDK","xmlNodeForAdditionalDataJSON exc: "+e);
        }
        // These appends sit outside the try, so they are present even after a JSON failure.
        bldr.append(fieldsData);
        bldr.append(thirdDocXML);
        bldr.append(parsedBarcodeData);
        return bldr.toString();
    }
    /**
     * Looks up the installed package by a fixed package name and returns "Android_" followed by
     * its versionName. If the lookup throws, for example because the package is not installed, the
     * built-in version constant is used instead, so the result always has a suffix.
     */
    public static String getSdkVersionName(Context context)
    {
        PackageInfo  packInfo = null;
        String sdk_ver = "Android";
        try
        {
            packInfo = context.getPackageManager().getPackageInfo( "com.fenmevia.imageprocessing", 0);
            String version = packInfo.versionName;
            sdk_ver += "_"+version;
        }
        catch (Exception exc)
        {
            sdk_ver += "_"+ "7.4.6.2";
        }
        return sdk_ver;
    }
    /**
     * Same lookup as getSdkVersionName, but appends the integer versionCode. On failure it returns
     * plain "Android" with no suffix, unlike the name variant.
     */
    public static String getSdkVersionCode(Context context)
    {
        PackageInfo  packInfo = null;
        String sdk_ver = "Android";
        try
        {
            packInfo = context.getPackageManager().getPackageInfo( "com.fenmevia.imageprocessing", 0 );
            int versionCode = packInfo.versionCode;
            sdk_ver += "_"+versionCode;
        }
        catch (Exception exc)
        {

        }
        return sdk_ver;
    }

    /**
     * Null or empty input is rejected first. Otherwise the text must match the platform WEB_URL
     * pattern. If it does not, it is still accepted when it has an http or https prefix and
     * java.net.URL can parse it.
     */
    public static boolean isValidUrl(final CharSequence url){
        if (TextUtils.isEmpty(url)){
            return false;
        }
        boolean res = Patterns.WEB_URL.matcher(url).matches();
        if (!res){
            String urlString = url + "";
            if (URLUtil.isNetworkUrl(urlString)){
                try {
                    new URL(urlString);
                    res = true;
                } catch (Exception e){
                }
            }
        }
        return res;
    }

    /**
     * @param activity Activity to which device screen dimensions will be calculated from
     * @return 	Screen diagonal length in inches
     */
    public static double getScreenDiagonalInches(Activity activity) {

        // Converts pixel counts to inches through the per-axis densities, then applies Pythagoras.
        // Example: 1080x1920 pixels at 440 dpi on both axes gives 2.45 and 4.36 inches, for a
        // diagonal of about 5.0 inches.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        float widthInches = (float)dm.widthPixels / (float)dm.xdpi;
        float heightInches = (float)dm.heightPixels / (float)dm.ydpi;
        double diagonal = Math.sqrt(Math.pow((double)widthInches,2) + Math.pow((double)heightInches,2));

        return diagonal;

    }

    /**
     * These calls are only requests to the VM and do not guarantee that collection or finalization
     * happens. Any exception is ignored.
     */
    public static void forceGarbageCollection()
    {
        try
        {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Collects three identifiers, each inside its own try, so a failure in one (such as a denied
     * permission) leaves the others intact. Priority is Wi-Fi MAC, then telephony device id, then
     * ANDROID_ID. It returns an empty string when all three are blank or rejected.
     */
    public static String getDeviceId(Activity activity)
    {
        String androidId = "";
        String telephonyDeviceId = "";
        String macAddress = "";

        try {
            androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
        catch (Exception exc2) {

        }

        try {
            telephonyDeviceId = ((TelephonyManager) activity.getBaseContext()
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch (Exception exc2) {

        }

        try
        {
            macAddress = ((WifiManager)activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            // When the Wi-Fi API returns this fixed address value, the address is read from the
            // wlan0 interface instead.
            if(macAddress!=null)
                if(macAddress.equals("02:00:00:00:00:00"))
                    macAddress = getWlanMacAddress();
        }
        catch (Exception e)
        {

        }

        String deviceIdentifier = "";

        // The first non-blank source wins, so a usable MAC address always hides the other two.
        if(!SdkUtils.isBlank(macAddress))
            deviceIdentifier = macAddress;
        else if(!SdkUtils.isBlank(telephonyDeviceId))
            deviceIdentifier = telephonyDeviceId;
        else if((!SdkUtils.isBlank(androidId)) && (!"9774d56d682e549c".equals(androidId)))
            deviceIdentifier = androidId;

        return deviceIdentifier;

    }

    /**
     * Finds the interface named wlan0, case-insensitively, and formats its hardware address as
     * colon-separated uppercase hex pairs. It returns an empty string when no such interface
     * exists, when the address is null, or when enumeration throws.
     */
    public static String getWlanMacAddress()
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                if (intf.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac==null)
                        return "";

                    StringBuilder buf = new StringBuilder();
                    // %02X formats a byte as unsigned, so bytes 0x0A and -1 become "0A:FF:" before
                    // the trailing colon is removed.
                    for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                    if (buf.length()>0) buf.deleteCharAt(buf.length()-1);

                    return buf.toString();
                }
            }
        }
        catch (Exception ex)
        {
        }
        return "";
    }

    // This method will return memory in TB,GB,MB and KB as per the size
    private static HashMap<String, Double> getMemoryInfo()
    {
        RandomAccessFile reader = null;
        String load = null;
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam = 0;
        HashMap<String, Double> memoryMap = new HashMap<>();
        try
        {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String Ram = "";
            // The loop keeps overwriting, so the last digit group on the line is the one kept.
            while (m.find())
            {
                Ram = m.group(1);
            }
            reader.close();

            totRam = Double.parseDouble(Ram);
            double kbValue = totRam;
            double mbValue = kbValue / 1024d;
            double gbValue = kbValue / (1024d * 1024d);
            double tbValue = kbValue / (1024d * 1024d * 1024d);
            if (tbValue > 1)
                memoryMap.put("TB", tbValue);
            if (gbValue > 1)
                memoryMap.put("GB", gbValue);
            if (mbValue > 1)
                memoryMap.put("MB", mbValue);
            if (kbValue > 1)
                memoryMap.put("KB", kbValue);

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return memoryMap;
    }

    /**
     * Returns 0.0 when the MB entry is absent, that is, when reading failed or the total was 1 MB
     * or less.
     */
    public static double getMemoryMegabytes()
    {
        HashMap<String,Double> map = getMemoryInfo();
        if(map.containsKey("MB"))
            return map.get("MB");
        else
            return 0.0;
    }

    /**
     * Maps a type token to the captured data for it, using exact, case-sensitive matches. A null
     * token yields an empty string, and an unknown token is returned unchanged. The document-style
     * branches from POA_IMAGE onward wrap the data in upload JSON tagged with the current session
     * id, but only when that data is non-blank.
     */
    public static String getImageForType(String imageType) {
        String image_data = imageType == null ? "" : imageType;
        if(imageType == null)
            return image_data;
        if(imageType.equals("FRONT_IMAGE"))
            image_data = FormData.getEncryptedFrontImage();
        else if(imageType.equals("BACK_IMAGE"))
            image_data = FormData.getEncryptedBackImage();
        else if(imageType.equals("FACE_IMAGE"))
            image_data = FormData.getEncryptedFaceImage();
        else if(imageType.equals("PROCESSED_FACE_IMAGE"))
            image_data = FormData.getEncryptedProcessedFaceImage();
        else if(imageType.equals("OVAL_FACE_IMAGE"))
            image_data = FormData.getEncryptedOvalFaceImage();
        else if(imageType.equals("SIGNATURE_IMAGE"))
            image_data = FormData.getSignatureImage();
        else if(imageType.equals("VOICE_DATA"))
            image_data = FormData.getEncryptedVoiceData();
        else if(imageType.equals("FINGERPRINT_DATA"))
            image_data = FormData.getFingerprintData();
        else if(imageType.equals("BARCODE_IMAGE"))
            image_data = FormData.getEncryptedBarcodeImage();
        else if(imageType.equals("BARCODE_CONTENT"))
            image_data = BarcodeScannerActivity.barcodeContent;
        else if(imageType.equals("BARCODE_TYPE"))
            image_data = BarcodeScannerActivity.barcodeFormat;
        else if(imageType.equals("POA_IMAGE"))
        {
            image_data = FormData.getProofOfAddressImage();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("BANK_STATEMENT_IMAGE"))
        {
            image_data = FormData.getBankStatementImage();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("BIRTH_CERTIFICATE_IMAGE"))
        {
            image_data = FormData.getBirthCertificateImage();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("GENERIC_DOCUMENT_IMAGE"))
        {
            image_data = FormData.getFieldValue();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("SLANT_DOCUMENT_IMAGE"))
        {
            image_data = FormData.getEmployeeId();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("FRONT_SECONDARY_IMAGE"))
        {
            image_data = FormData.getEmployeeName();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        else if(imageType.equals("BACK_SECONDARY_IMAGE"))
        {
            image_data = FormData.getEmployeeEmail();
            if(!SdkUtils.isBlank(image_data))
                image_data = ImageUtils.buildUploadJson(image_data,SessionState.ensureSessionId());
        }
        return image_data;
    }
    /**
     * Read file from assets into String
     * */
    public static String readAssetFile(Context ctx, String file_name) {

        StringBuilder buf = new StringBuilder();
        InputStream json;
        BufferedReader in;
        try {
            json = ctx.getAssets().open(file_name);
            in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            // readLine strips the terminator, and nothing is added back between lines.
            while ((str = in.readLine()) != null)
                buf.append(str);

            in.close();

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf.toString();
    }
    /**
     * Example: "42" gives 42, while "4.2", "" or null give def, because every parse exception is
     * caught.
     */
    public static int parseIntOrDefault(String s,int def)
    {
        try{
            return Integer.parseInt(s);
        }
        catch (Exception exc)
        {
            return def;
        }
    }
    /**
     * Euclidean distance. Example: (0,0) and (3,4) give 5.
     */
    public static double distance(Point p1, Point p2)
    {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }
    /**
     * Imgproc.convexHull returns indices into srcMat rather than points. This method rebuilds a
     * point matrix with one row per hull vertex, stored as two-channel 32-bit integers.
     */
    public static MatOfPoint convexHull(MatOfPoint srcMat)
    {
        MatOfInt hullMat = new MatOfInt();
        Imgproc.convexHull(srcMat, hullMat);
        MatOfPoint hullContour = new MatOfPoint();
        hullContour.create((int) hullMat.size().height, 1, CvType.CV_32SC2);

        for (int i = 0; i < hullMat.size().height; i++)
        {
            // Each hull entry is a row index into srcMat. The x and y at that row are copied, and
            // put converts them to the matrix's integer type.
            int index = (int)hullMat.get(i, 0)[0];
            double[] point = new double[] { srcMat.get(index, 0)[0], srcMat.get(index, 0)[1]};
            hullContour.put(i, 0, point);
        }
        return hullContour;
    }

    /**
     * Works on a clone, so the caller's Mat is never modified. A single-channel input is expanded
     * to three channels before conversion.
     */
    public static Bitmap toBitmap(Mat srcMat) {
        Mat mat = srcMat.clone();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2BGR);
        }

        final Scalar pixelMean = Core.mean(mat);
        // Only the first channel's mean is tested. An 8-bit image that is almost entirely black
        // (mean ≤ 1) is therefore also multiplied by 255, saturating any nonzero pixel.
        if (pixelMean.val[0] <= 1) {
            // scale images with values in 0..1 up to 0..255
            Core.multiply(mat, new Scalar(255, 255, 255), mat);
        }

        final Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }
    /**
     * Builds the Security_Data node, or an empty string when any value is blank.
     */
    public static String buildSecurityDataXml(String loginId,String applicationCode,String password,String merchantId)
    {
        // All four values are escaped. The authorization header from GenerateTokenTask is appended
        // raw, just before the closing Security_Data tag.
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(loginId) || SdkUtils.isBlank(applicationCode) || SdkUtils.isBlank(password) || SdkUtils.isBlank(merchantId))
        {
            bldr.append("");
        }
        else
        {
            bldr.append("<Security_Data>")
                    .append("<Unique_Data>")
                    .append("<Login_Data>")
                    .append("<Login_Id>"+StringEscapeUtils.escapeXml10(loginId)+"</Login_Id>")
                    .append("<Application_Code>"+StringEscapeUtils.escapeXml10(applicationCode)+"</Application_Code>")
                    .append("</Login_Data>")
                    .append("</Unique_Data>")
                    .append("<Password>"+StringEscapeUtils.escapeXml10(password)+"</Password>")
                    .append("<Merchant_Id>"+StringEscapeUtils.escapeXml10(merchantId)+"</Merchant_Id>")
                    .append(GenerateTokenTask.buildAuthHeader())
                    .append("</Security_Data>");
        }
        return bldr.toString();
    }
    /**
     * Returns an empty string only when all five inputs are blank. Otherwise any blank text field
     * is still written, and a null one becomes "null" through String.valueOf. The two images are
     * inserted unescaped, followed by the auto-capture flags from buildIdAutoCaptureXml.
     */
    public static String buildIdImageProcessingXml(String idType,String idCountry,String idState,String frontImage,String backImage)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(idType) && SdkUtils.isBlank(idCountry) && SdkUtils.isBlank(idState)
                && SdkUtils.isBlank(frontImage) && SdkUtils.isBlank(backImage))
            bldr.append("");
        else
            bldr.append("<ID_Image_Processing>")
                    .append("<ID_Type>"+StringEscapeUtils.escapeXml10(String.valueOf(idType))+"</ID_Type>")
                    .append("<ID_Country>"+StringEscapeUtils.escapeXml10(String.valueOf(idCountry))+"</ID_Country>")
                    .append("<ID_State>"+StringEscapeUtils.escapeXml10(String.valueOf(idState))+"</ID_State>")
                    .append("<ID_Image_Front>"+frontImage+"</ID_Image_Front>")
                    .append("<ID_Image_Back>"+backImage+"</ID_Image_Back>")
                    .append(buildIdAutoCaptureXml())
                    .append("<OS_Detected>Android</OS_Detected>")
                    .append("</ID_Image_Processing>");
        return bldr.toString();
    }
    /**
     * The front flag comes from FormData.getLongitude and the back flag from
     * FormData.getImageOrigin. Each element appears only when its value is non-blank, so the chain
     * behaves like two independent checks: both, front only, back only or neither.
     */
    public static String buildIdAutoCaptureXml()
    {
        String isAutoCaptureFront = FormData.getLongitude();
        String isAutoCaptureBack = FormData.getImageOrigin();
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(isAutoCaptureFront) && !SdkUtils.isBlank(isAutoCaptureBack))
        {
            bldr.append("<Is_ID_Auto_Capture_Front>"+isAutoCaptureFront+"</Is_ID_Auto_Capture_Front>");
            bldr.append("<Is_ID_Auto_Capture_Back>"+isAutoCaptureBack+"</Is_ID_Auto_Capture_Back>");
        }
        else if(!SdkUtils.isBlank(isAutoCaptureFront))
        {
            bldr.append("<Is_ID_Auto_Capture_Front>"+isAutoCaptureFront+"</Is_ID_Auto_Capture_Front>");
        }
        else if(!SdkUtils.isBlank(isAutoCaptureBack))
        {
            bldr.append("<Is_ID_Auto_Capture_Back>"+isAutoCaptureBack+"</Is_ID_Auto_Capture_Back>");
        }

        return bldr.toString();
    }
   /**
    * Same shape as buildIdAutoCaptureXml, but reads FormData.getOperatorId for the front flag and
    * FormData.getSignatureData for the back flag, and emits the Secondary element names.
    */
   public static String buildSecondaryIdAutoCaptureXml()
    {
        String isAutoCaptureFront = FormData.getOperatorId();
        String isAutoCaptureBack = FormData.getSignatureData();
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(isAutoCaptureFront) && !SdkUtils.isBlank(isAutoCaptureBack))
        {
            bldr.append("<Is_Secondary_ID_Auto_Capture_Front>"+isAutoCaptureFront+"</Is_Secondary_ID_Auto_Capture_Front>");
            bldr.append("<Is_Secondary_ID_Auto_Capture_Back>"+isAutoCaptureBack+"</Is_Secondary_ID_Auto_Capture_Back>");
        }
        else if(!SdkUtils.isBlank(isAutoCaptureFront))
        {
            bldr.append("<Is_Secondary_ID_Auto_Capture_Front>"+isAutoCaptureFront+"</Is_Secondary_ID_Auto_Capture_Front>");
        }
        else if(!SdkUtils.isBlank(isAutoCaptureBack))
        {
            bldr.append("<Is_Secondary_ID_Auto_Capture_Back>"+isAutoCaptureBack+"</Is_Secondary_ID_Auto_Capture_Back>");
        }
        return bldr.toString();
    }
    /**
     * Follows the same rules as buildIdImageProcessingXml: it is omitted only when all five inputs
     * are blank, and null text fields become "null". The secondary auto-capture flags are
     * appended.
     */
    public static String buildSecondaryIdImageProcessingXml(String secondaryIdType,String secondaryIdCountry,String secondaryIdState,String secondaryIdImageFront,String secondaryIdImageBack)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(secondaryIdType) && SdkUtils.isBlank(secondaryIdCountry) && SdkUtils.isBlank(secondaryIdState)
                && SdkUtils.isBlank(secondaryIdImageFront) && SdkUtils.isBlank(secondaryIdImageBack))
            bldr.append("");
        else
            bldr.append("<Secondary_ID_Image_Processing>")
                    .append("<Secondary_ID_Type>"+StringEscapeUtils.escapeXml10(String.valueOf(secondaryIdType))+"</Secondary_ID_Type>")
                    .append("<Secondary_ID_Country>"+StringEscapeUtils.escapeXml10(String.valueOf(secondaryIdCountry))+"</Secondary_ID_Country>")
                    .append("<Secondary_ID_State>"+StringEscapeUtils.escapeXml10(String.valueOf(secondaryIdState))+"</Secondary_ID_State>")
                    .append("<Secondary_ID_Image_Front>"+secondaryIdImageFront+"</Secondary_ID_Image_Front>")
                    .append("<Secondary_ID_Image_Back>"+secondaryIdImageBack+"</Secondary_ID_Image_Back>")
                    .append(buildSecondaryIdAutoCaptureXml())
                    .append("<OS_Detected>Android</OS_Detected>")
                    .append("</Secondary_ID_Image_Processing>");
        return bldr.toString();
    }
    /**
     * Both photos must be non-blank, unlike the ID builders, which need only one non-blank input.
     * The auto-capture value comes from FormData.getLatitude.
     */
    public static String buildCustomerPhotoXml(String liveCustomerPhoto,String customerPhotoForFaceMatching)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(liveCustomerPhoto) || SdkUtils.isBlank(customerPhotoForFaceMatching))
            bldr.append("");
        else
            bldr.append("<Customer_Photo_Processing>")
                    .append("<Live_Customer_Photo>"+liveCustomerPhoto+"</Live_Customer_Photo>")
                    .append("<Customer_Photo_for_Face_Matching>"+customerPhotoForFaceMatching+"</Customer_Photo_for_Face_Matching>")
                    .append("<Is_Auto_Capture>"+FormData.getLatitude()+"</Is_Auto_Capture>")
                    .append("</Customer_Photo_Processing>");
        return bldr.toString();
    }
    /**
     * The employee JSON is converted by EmployeeCreateTask and wrapped. Blank input yields an
     * empty string.
     */
    public static String buildEmployeeXml(String empJson)
    {
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(empJson))
            bldr.append("<Employee_Information>")
                    .append(EmployeeCreateTask.toEmployeeXml(empJson))
                    .append("</Employee_Information>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * Returns an empty string when either coordinate is blank or parses to zero; the zero case
     * falls into the empty branch. Example: "0.0" and "5" give an empty string. Non-numeric text
     * makes parseFloat throw, which propagates.
     */
    public static String buildGeoLocationDetailXml()
    {
        String latitude = GeoLocation.getDetailLatitude();
        String longitude = GeoLocation.getDetailLongitude();
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(latitude) || SdkUtils.isBlank(longitude))
            bldr.append("");
        else if(0.0f == Float.parseFloat(latitude) || 0.0f == Float.parseFloat(longitude))
        {

        }
        else
            bldr.append("<GeoLocationDetail>")
                    .append("<Latitude>"+latitude+"</Latitude>")
                    .append("<Longitude>"+longitude+"</Longitude>")
                    .append("</GeoLocationDetail>");
        return bldr.toString();


    }
    /**
     * The element is omitted only when the email is blank and the phone route is incomplete.
     * Example: blank email, contact "123" and blank type give an empty string. Email "a@b" with
     * the other two null emits the element, with the text "null" in both other fields.
     */
    public static String buildOtpGenerateXml(String email,String contactNumber,String notificationType)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(email) && (SdkUtils.isBlank(contactNumber) || SdkUtils.isBlank(notificationType)))
            bldr.append("");
        else
            bldr.append("<Generate_and_Verify_OTP>")
                    .append("<To_Email>"+StringEscapeUtils.escapeXml10(String.valueOf(email))+"</To_Email>")
                    .append("<Contact_Number>"+StringEscapeUtils.escapeXml10(String.valueOf(contactNumber))+"</Contact_Number>")
                    .append("<Notification_Type>"+StringEscapeUtils.escapeXml10(String.valueOf(notificationType))+"</Notification_Type>")
                    .append("</Generate_and_Verify_OTP>");
        return bldr.toString();
    }
    /**
     * Wraps only the received code, escaped, in the same Generate_and_Verify_OTP element that the
     * generate request uses.
     */
    public static String buildOtpVerifyXml(String receivedOtp)
    {
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(receivedOtp))
            bldr.append("<Generate_and_Verify_OTP>")
                    .append("<Received_OTP>"+StringEscapeUtils.escapeXml10(receivedOtp)+"</Received_OTP>")
                    .append("</Generate_and_Verify_OTP>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * Emits only the live photo plus the auto-capture value, without the face-matching photo that
     * buildCustomerPhotoXml requires.
     */
    public static String buildLivePhotoXml(String liveCustomerPhoto)
    {
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(liveCustomerPhoto))
            bldr.append("<Customer_Photo_Processing>")
                    .append("<Live_Customer_Photo>"+liveCustomerPhoto+"</Live_Customer_Photo>")
                    .append("<Is_Auto_Capture>"+FormData.getLatitude()+"</Is_Auto_Capture>")
                    .append("</Customer_Photo_Processing>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * The counterpart of buildLivePhotoXml: it carries only the face-matching photo and the
     * auto-capture value.
     */
    public static String buildFaceMatchPhotoXml(String customerPhotoForFaceMatching)
    {
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(customerPhotoForFaceMatching))
            bldr.append("<Customer_Photo_Processing>")
                    .append("<Customer_Photo_for_Face_Matching>"+customerPhotoForFaceMatching+"</Customer_Photo_for_Face_Matching>")
                    .append("<Is_Auto_Capture>"+FormData.getLatitude()+"</Is_Auto_Capture>")
                    .append("</Customer_Photo_Processing>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * Always emits the element, with a hard-coded COMPLETED status and the ids from SdkConfig. A
     * null id is left out of the JSON, because putting null removes the key. The JSON text sits
     * unescaped inside an inner element of the same name.
     */
    public static String buildVideoConferenceXml()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("conferenceStatus","COMPLETED");
            json.put("videoConferenceId",SdkConfig.videoConferenceId);
            json.put("serverConferenceId",SdkConfig.serverConferenceId);
            json.put("en_US","COMPLETED");
        }
        catch (Exception exc)
        {

        }
        StringBuilder bldr = new StringBuilder();
        bldr.append("<Video_Conference>")
                .append("<Video_Conference>"+json.toString()+"</Video_Conference>")
                .append("</Video_Conference>");
        return bldr.toString();
    }
    /**
     * Reads the recorded video file as base64. If that fails, for example because the path is null
     * and new File throws, the stack trace is printed, the text stays empty and no element is
     * emitted.
     */
    public static String buildVideoDataXml()
    {
        String base64Mp4 = "";

        try
        {
            base64Mp4 = FileUtils.readFileAsBase64Text(new File(VideoRecordingFragment2.recordedFilePath));
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        // The upload JSON is built even when the video is empty, but it is only used if base64Mp4
        // is non-blank.
        String videoDataJson = ImageUtils.buildVideoUploadJson(base64Mp4,SessionState.ensureSessionId());

        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(base64Mp4))
            bldr.append("<Video_Data>"+videoDataJson+"</Video_Data>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * Emitted when either input is non-blank. Both converters are then called, even if one of
     * their inputs is blank.
     */
    public static String buildEmployeeDetailXml(String empJson,String employeePhoto)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(empJson) && SdkUtils.isBlank(employeePhoto))
            bldr.append("");
        else
            bldr.append("<Employee_Information>")
                    .append(EmployeeCreateTask.toEmployeeXml(empJson))
                    .append(EmployeeUpdateTask.buildEmployeePhotoXml(employeePhoto))
                    .append("</Employee_Information>");
        return bldr.toString();
    }
    /**
     * Both inputs must be non-blank, and both are passed to the two-argument EmployeeCreateTask
     * converter.
     */
    public static String buildEmployeeInfoXml(String empJson,String empData)
    {
        StringBuilder bldr = new StringBuilder();
        if(SdkUtils.isBlank(empJson) || SdkUtils.isBlank(empData))
            bldr.append("");
        else
            bldr.append("<Employee_Information>")
                    .append(EmployeeCreateTask.toEmployeeXml(empJson,empData))
                    .append("</Employee_Information>");
        return bldr.toString();
    }
    /**
     * Gated only on imageJson. The inner element of the same name holds the captured
     * proof-of-address image from FormData, followed by the XML that VerifyAddressTask converts
     * from imageJson.
     */
    public static String buildProofOfAddressXml(String imageJson)
    {
        StringBuilder bldr = new StringBuilder();
        if(!SdkUtils.isBlank(imageJson))
            bldr.append("<Proof_of_Address>")
                    .append("<Proof_of_Address>"+FormData.getProofOfAddressImage()+"</Proof_of_Address>")
                    .append(VerifyAddressTask.jsonToXml(imageJson))
                    .append("</Proof_of_Address>");
        else
            bldr.append("");
        return bldr.toString();
    }
    /**
     * Greedy non-maximum suppression: contours are ranked by size, and each one is kept only if
     * its bounding box has an IoU of at most iouThreshold with every box already kept. The
     * returned indices are in kept order, largest first. Example: point counts 50, 30 and 10 at
     * indices 0, 1 and 2, with threshold 0.5. If box 1 overlaps box 0 with IoU 0.6 and box 2
     * overlaps neither, the result is [0, 2].
     */
    public static List<Integer> selectNonOverlappingContours(List<MatOfPoint> contourList,Size standardSize,float iouThreshold)
    {
        HashMap<Integer,Integer> contourMap = new HashMap<>();
        for(int i=0;i<contourList.size();i++)
        {
            Integer index = i;
            MatOfPoint cnt = contourList.get(i);
            // "Area" here is the number of contour points, not the enclosed pixel area.
            Integer area = cnt.rows();
            contourMap.put(index, area);
        }
        // map is sorted descending by value, so the biggest is first
        contourMap = sortByValue(contourMap,-1);
        // The keys come from a LinkedHashMap, so this array preserves the descending order. Equal
        // sizes keep the order of the original HashMap iteration, because the sort is stable.
        Object[] contourIndexes = contourMap.keySet().toArray();
        List<Integer> finalIndexes = new ArrayList<Integer>();
        for (int i=0;i<contourIndexes.length;i++)
        {
            Integer index = (Integer) contourIndexes[i];
            Rect boundRect = Imgproc.boundingRect(contourList.get(index));

            // IoU: Intersection over union
            boolean losingBox = false;
            for(int j=0;j<finalIndexes.size();j++)
            {
                Integer idx2 = finalIndexes.get(j);
                Rect boundRect2 = Imgproc.boundingRect(contourList.get(idx2));
                // The comparison is strict, so an IoU exactly equal to the threshold still keeps
                // the box.
                if(intersectionOverUnion(boundRect, boundRect2) > iouThreshold)
                {
                    // overlaps a bigger contour that is already kept
                    losingBox = true;
                    break;
                }
            }
            if(!losingBox)
            {
                finalIndexes.add(index);
            }
        }
        return finalIndexes;
    }
    /**
     * Multiplier 1 gives ascending order by value.
     */
    public static HashMap<Integer, Integer> sortByValueAscending(HashMap<Integer, Integer> hm)
    {
        return sortByValue(hm, 1);
    }
    /**
     * Sorts the entries by value times order_multiplier: 1 gives ascending, -1 descending, and 0
     * leaves every pair equal. The result is a LinkedHashMap, typed as HashMap, so iteration
     * follows the sorted order. Collections.sort is stable, so entries with equal values keep the
     * order of the input map's iteration.
     */
    public static HashMap<Integer, Integer> sortByValue(HashMap<Integer, Integer> hm, final int order_multiplier)
    {
        // Create a list from elements of HashMap
        List<Map.Entry<Integer, Integer> > list = new LinkedList<Map.Entry<Integer, Integer> >(hm.entrySet());

        // Sort the list
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer> >()
        {
            public int compare(Map.Entry<Integer, Integer> o1,
                               Map.Entry<Integer, Integer> o2)
            {
                return order_multiplier * o1.getValue().compareTo(o2.getValue());
            }
        });

        // put data from sorted list to hashmap
        HashMap<Integer, Integer> temp = new LinkedHashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> entry : list)
        {
            temp.put(entry.getKey(), entry.getValue());
        }
        return temp;
    }
    /**
     * Intersection width and height use an inclusive pixel convention (+1), while the areas from
     * Rect.area are plain width times height. Example: rectangles (0,0,10,10) and (5,5,10,10) give
     * an intersection of 6x6 = 36 and a union of 100 + 100 − 36 = 164, so the IoU is about 0.22.
     * Rectangles that only touch edges still get a nonzero intersection. Disjoint rectangles give
     * 0.
     */
    public static float intersectionOverUnion(Rect r1, Rect r2)
    {
        int x1 = r1.x > r2.x ? r1.x : r2.x;
        int y1 = r1.y > r2.y ? r1.y : r2.y;
        int x2 = r1.br().x < r2.br().x ? (int)r1.br().x : (int)r2.br().x;
        int y2 = r1.br().y < r2.br().y ? (int)r1.br().y : (int)r2.br().y;
        // Math.max clamps to 0 when the boxes do not overlap on an axis, so the intersection is
        // never negative.
        int interArea = Math.max(0, x2 - x1 + 1) * Math.max(0, y2 - y1 + 1);
        float iou = (float)interArea /  (float)(r1.area() + r2.area() - interArea);
        return iou;
    }
    public static double histogramPercentile(Mat imageMat, double percentile, Mat drawMask)
    {
        // returns the bin (0-255) reaching the percentile, or -1
        Mat hist = new Mat();
        // The denominator is the mask's nonzero count. When the mask has no nonzero pixels, it
        // falls back to the full image size.
        int total = Core.countNonZero(drawMask)>0 ? Core.countNonZero(drawMask) : imageMat.rows() * imageMat.cols();
        MatOfFloat range = new MatOfFloat(0,256);
        MatOfInt histSize = new MatOfInt(256);
        // Uses 256 bins over 0 to 256 on channel 0 with the mask applied, so the input is expected
        // to be a single-channel image with 0–255 values.
        Imgproc.calcHist(Arrays.asList(imageMat), new MatOfInt(0), drawMask, hist, histSize, range);
        double sum = 0;
        double result = -1;
        for(int i=0;i<256;i++)
        {
            double val = hist.get(i,0)[0];
            sum+=val;
            // The percentile is a fraction, such as 0.9 for the 90th. Example: with 100 counted
            // pixels and 0.9, the result is the first bin where the running count reaches 90. The
            // result stays -1 only if the running count never reaches the target, for example when
            // the percentile exceeds 1.
            if(sum>=total*percentile)
            {
                result = i;
                break;
            }
        }
        return result;
    }
    // distance from A to the line through B and C
    public static double pointToLineDistance(Point A, Point B, Point C)
    {
        double normalLength = Math.sqrt(Math.pow(C.y - B.y, 2) + Math.pow(C.x - B.x, 2));
        return Math.abs((C.y - B.y) * A.x - (C.x - B.x) * A.y + C.x * B.y - C.y * B.x) / normalLength;
    }
    /**
     * The first four rows of column 0 are read as a direction (a, b) followed by a point (xref,
     * yref), the layout Imgproc.fitLine produces for 2D input. The line is followed from the point
     * to the requested y: x = xref + a·(y − yref)/b. Example: a=1, b=2, xref=10, yref=0 and y=4
     * give dx=2 and x=12. When b is 0 the division yields infinity or NaN.
     */
    public static double computeXIntercept(Mat suspectedEdgeCurve, double desiredYAxisLevel)
    {
        double a = suspectedEdgeCurve.get(0,0)[0];
        double b = suspectedEdgeCurve.get(1,0)[0];
        double xref = suspectedEdgeCurve.get(2,0)[0];
        double yref = suspectedEdgeCurve.get(3,0)[0];
        double y = desiredYAxisLevel;
        double dx=(y-yref)/b;
        return xref + (dx*a);
    }
    /**
     * Looks only at the image row at the rounded p.y and finds its nonzero pixels. It picks the
     * one whose x is closest to p.x and moves there only if it lies strictly within
     * confirmWithin_nPixels. The returned point keeps the original, unrounded y. A row with no
     * nonzero pixels returns p unchanged. A y outside the image makes gray.row throw.
     */
    public static Point snapToNearestEdgeX(Mat gray, Point p, double confirmWithin_nPixels)
    {
        // returns a snapped point
        // gray: white edges
        Mat rowOfPixels = new Mat();
        Mat absDiff = new Mat();
        Core.findNonZero(gray.row((int)Math.round(p.y)), rowOfPixels);
        if(rowOfPixels.rows()==0)
            return new Point(p.x, p.y);
        List<Mat> channels = new ArrayList<Mat>();
        Core.split(rowOfPixels, channels);
        // findNonZero returns two-channel (x, y) points, so channel 0 holds the x values compared
        // against p.x.
        Core.absdiff(channels.get(0), new Scalar(p.x), absDiff); // find nearest neighbor in x using y
        Core.MinMaxLocResult minmax = Core.minMaxLoc(absDiff);
        // The minimum's row index is the index of the closest point in rowOfPixels. Example: edges
        // at x=40 and x=55 with p.x=50 and a limit of 8 give differences 10 and 5, so the point
        // snaps to x=55.
        int ptIdx = (int)minmax.minLoc.y;
        double newX = rowOfPixels.get(ptIdx,0)[0];
        // snap only if the edge lies within the given distance
        double snappedX = Math.abs(newX - p.x)<confirmWithin_nPixels ? newX : p.x;

        return new Point(snappedX, p.y);
    }

}
