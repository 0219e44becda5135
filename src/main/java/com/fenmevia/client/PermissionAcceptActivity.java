/*
 * Asks for fine-location permission as soon as the screen is created, turns the user's answer into
 * either an SDK location call or a PERMISSION_NOT_GRANTED reply, and then closes itself. A reply
 * goes to the image-processing response listener when one is set. Otherwise it goes to the general
 * SDK listener, but only if that listener implements GPSCoordinateListener; with neither, nothing
 * is reported. When a successful settings status arrives with a non-blank location, the latitude
 * and longitude are recorded as a Kinesis event, reported as SUCCESS, and the SDK location call is
 * made again.
 */
package com.fenmevia.client;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.location.CallbackContract;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.R;

import java.util.HashMap;

import org.json.JSONObject;

public class PermissionAcceptActivity extends AppCompatActivity implements CallbackContract.CompletionListener {

    /**
     * Request code that links the answer in onRequestPermissionsResult to the prompt raised in
     * onCreate; answers with any other code are ignored.
     */
    private static final int REQUEST_GPS = 7;
    /**
     * Filled in onCreate from the launching intent's boolean extra of the same name; it is false
     * when the extra is absent.
     */
    private boolean isGPSFromInitializeCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hiding Title bar of this activity screen
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after the window-feature request because Android refuses feature requests once
        // content has been set.
        setContentView(R.layout.permission_layout);
        /** Flag to identify activity call is from initialiaze call back or any capture page request*/
        isGPSFromInitializeCall = getIntent().getBooleanExtra("isGPSFromInitializeCall", false);
        // The prompt starts straight away, and the answer arrives asynchronously in
        // onRequestPermissionsResult; the activity stays open until then.
        ActivityCompat.requestPermissions(PermissionAcceptActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The timer is started only on the granted path, just before the SDK location
                    // call.
                    SdkXmlUtils.startTimer();
                    // one fix, taken and answered by the SDK (told to the host, or kept as the initialize fix)
                    ImageProcessingSDK.gpsCallAfterAceptingPermission();
                } else {
                    // A denial, or an empty result from a cancelled prompt, is answered with a
                    // null map and PERMISSION_NOT_GRANTED. The image-processing listener is
                    // preferred; a denial goes unreported when no suitable listener exists.
                    if(null!=ImageProcessingSDK.getInstance()&&null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    }else if(null!=ImageProcessingSDK.getInstance()&&ImageProcessingSDK.getInstance().getSDKResponseListener() instanceof GPSCoordinateListener) {
                        ((GPSCoordinateListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    }
                }
                // Runs on both the granted and denied paths, so the activity closes once the
                // answer has been handled.
                finish();
            }
            break;
        }
    }

    @Override
    public void onGPSConnectionResponse(Status status) {
        // Acts only on a SUCCESS status with a non-blank stored location; any other status, or a
        // blank location, returns without reporting.
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            if (!SdkUtils.isBlank(CallbackContract.getInstance().getLocation())) {
                String latitude =  CallbackContract.getInstance().getLatitude();
                String longitude =  CallbackContract.getInstance().getLongitude();
                HashMap<String,String> latiLongiInformationMap = new HashMap<>();
                // Coordinates keep the string form CallbackContract returns, and the event record
                // carries this map's toString text.
                latiLongiInformationMap.put("Latitude",latitude);
                latiLongiInformationMap.put("Longitude",longitude);
                // The event is built and saved before any listener is told, so it is recorded even
                // when no listener is registered.
                JSONObject event = KinesisFirehose.getEventRecordJson("", "Location Capture", "Location Capture", latiLongiInformationMap.toString(), "Location", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                KinesisFirehose.getInstance(AppContext.getActivity()).saveKinesisRecords(AppContext.getActivity(), event);
                // Uses the same listener preference as the denial path, but sends the coordinate
                // map with SUCCESS.
                if(null!=ImageProcessingSDK.getInstance()&&null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onGPSCoordinateAvailable(latiLongiInformationMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }else if(null!=ImageProcessingSDK.getInstance()&&ImageProcessingSDK.getInstance().getSDKResponseListener() instanceof GPSCoordinateListener){
                    ((GPSCoordinateListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(latiLongiInformationMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
                // Runs after the host has been answered, so the SDK location call is made once
                // more.
                ImageProcessingSDK.gpsCallAfterAceptingPermission();
            }
        }
    }
}
