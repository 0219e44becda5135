/*
 * Lets the user pick a fingerprint reader, set its timeout and minimum image size, connect to it
 * and report the outcome to the SDK listener. Picking a spinner entry records the device name in
 * preferences and shared config. The pair button validates the fields and starts UsbConnectTask,
 * which sets up the peripheral on the application object, probes it and turns the outcome into a
 * status string. That status leads to a toast, a reconnect dialog, or finishWithResult, which
 * fills resultParams and closes the screen through finishWithStatus.
 */
package com.fenmevia.fingerprintcapture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.config.Constants;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.client.FingerprintCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PairDeviceActivity extends AppCompatActivity {


    /**
     * Backs the spinner adapter directly. Index 0 is always the placeholder entry added first by
     * populateDevices.
     */
    private ArrayList<FingerprintDevice> devices = new ArrayList<>();
    private FingerprintDevice selectedDevice;

    private Spinner deviceTypeSpinner;
    private LinearLayout timeoutContainer;
    private LinearLayout minImageSizeContainer;
    private EditText timeoutEdit;
    private EditText  minImageSizeEdit;
    private LinearLayout  footerLayout;
    private Button pairButton;
    private AppitApplication appContext=null;
    /**
     * Filled only on success and sent to the listener. Other statuses send an empty map instead.
     */
    private HashMap<String, String> resultParams = new HashMap<String, String>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_device_activity_layout);
        setTitle(R.string.connect_device);
        AppContext.setActivity(this,false);
        appContext = ((AppitApplication)getApplicationContext());
        // The list must be filled before initViews, because the adapter wraps this same list.
        populateDevices();
        initViews();

    }

    private void initViews() {

        deviceTypeSpinner = (Spinner) findViewById(R.id.device_type_spinner);
        timeoutContainer = (LinearLayout) findViewById(R.id.timeout_container);
        timeoutEdit = (EditText) findViewById(R.id.timeout_value_edttxt);
        minImageSizeContainer = (LinearLayout) findViewById(R.id.min_img_size_container);
        minImageSizeEdit = (EditText) findViewById(R.id.min_img_size_edttxt);
        footerLayout = (LinearLayout)findViewById(R.id.llFooter);
        pairButton = (Button) findViewById(R.id.pairAndConnectBt);
        ArrayAdapter<FingerprintDevice> dataAdapter = new ArrayAdapter<FingerprintDevice>(this, android.R.layout.simple_spinner_item, devices);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceTypeSpinner.setAdapter(dataAdapter);
        deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                FingerprintDevice item = (FingerprintDevice) adapterView.getItemAtPosition(i);
                selectedDevice = item;
                // The placeholder hides the inputs and the pair button, so pairing can only start
                // from a real device entry.
                if (item.getName().equals(FingerprintDevice.DEFAULT_LABEL)) {
                    timeoutContainer.setVisibility(View.GONE);
                    minImageSizeContainer.setVisibility(View.GONE);
                    pairButton.setVisibility(View.GONE);

                } else {
                    timeoutContainer.setVisibility(View.VISIBLE);
                    minImageSizeContainer.setVisibility(View.VISIBLE);
                    pairButton.setVisibility(View.VISIBLE);
                    //Display timeout value and image size
                    timeoutEdit.setText(""+item.getTimeout());
                    minImageSizeEdit.setText(""+item.getImageSize());
                }
                // Every selection, including the placeholder, resets the attempt counter and
                // writes the chosen name to preferences and Constants. Constants.fallbackValue is
                // what the connect and probe code later branch on.
                SdkConfig.connectAttempts = 0;
                SettingsPrefs.setPreferenceValue("deviceType", selectedDevice.getName());
                Constants.fallbackValue = selectedDevice.getName();
                Constants.debugEnabled = selectedDevice.isUsbDevice();
                SdkConfig.deviceTypeChanged=true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guards against the spinner not having fired yet, as well as against the
                // placeholder.
                if (selectedDevice == null || selectedDevice.getName().equals(FingerprintDevice.DEFAULT_LABEL)) {
                    Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.please_select_fingerprint_device), Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedDevice.isUsbDevice()) {
                    //Get timeout value and if field is empty - return error.
                    String timeoutVal = timeoutEdit.getText().toString();
                    // The timeout must lie between 20 and 90 inclusive. For example, 15 fails the
                    // first check, 95 fails the second, and 45 passes both.
                    if (TextUtils.isEmpty(timeoutVal) || Integer.parseInt(timeoutVal) < 20) {
                        timeoutEdit.setError(getResources().getString(R.string.minimun_fingerprint_device_timeout));
                        return;
                    }
                    if (TextUtils.isEmpty(timeoutVal) || Integer.parseInt(timeoutVal) > 90){
                        timeoutEdit.setError(getResources().getString(R.string.maximum_fingerprint_device_timeout));
                        return;
                    }
                    //Get image size and set it.
                    String imageSize = minImageSizeEdit.getText().toString();
                    if (TextUtils.isEmpty(imageSize)) {
                        minImageSizeEdit.setError(getResources().getString(R.string.min_image_size_hint));
                        return;
                    }
                    // The entered values go into the device object and into preferences before
                    // connecting. The probe later reads ACTUAL_DEVICE_TIMEOUT_VALUE back.
                    selectedDevice.setImageSize(Integer.parseInt(imageSize));
                    selectedDevice.setTimeout(Integer.parseInt(timeoutVal));
                    SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", timeoutVal);
                    SettingsPrefs.setMinImageSize(imageSize);
                    // Non-USB entries pass validation but start no task. Every real entry in
                    // populateDevices is USB.
                    new UsbConnectTask().execute();
                }
            }
        });
    }

    private void populateDevices() {
        devices.add(new FingerprintDevice(FingerprintDevice.DEFAULT_LABEL, 0, 0,0, false,null));
        devices.add(new FingerprintDevice(FingerprintDevice.FUTRONIC_LABEL, 50, 20, 3, true, Constants.imageFormat));
        devices.add(new FingerprintDevice(FingerprintDevice.IB_WATSON_LABEL, 50, 20, 3, true, Constants.imageFormat));
        devices.add(new FingerprintDevice(FingerprintDevice.MORPHO_LABEL, 50, 20, 3, true, Constants.imageFormat));

    }

    /**
     * Shows a progress dialog, connects off the UI thread, and handles the status string back on
     * the UI thread.
     */
    class UsbConnectTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PairDeviceActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.connecting));
        }

        @Override
        protected String doInBackground(String... strings) {
            return connectInBackground(strings);
        }
        /**
         * Returns noUSBDevice, tryAgain, usbReconnect or success. The peripheral is set up again
         * on each run through getPeripheralDevice.
         */
        protected String connectInBackground(String... strings) {
            if (selectedDevice == null || !selectedDevice.isUsbDevice()) {
                Log.d("PAIR_DEVICE", "::::noUSBDevice ");
                return "noUSBDevice";
            }else{
                Log.d("PAIR_DEVICE",":::USBConnectTask:::USB_connect");
                PeripheralDevice peripheral = getPeripheralDevice();
                if(peripheral==null){
                    Log.d("PAIR_DEVICE","::::tryAgain:::device null");
                    return "tryAgain";
                }
                if (peripheral.isConnected()) {
                    // Constants.fallbackValue holds the selected label, so the entry matching
                    // MORPHO_LABEL skips the isReady check. Other connected readers that fail it
                    // return usbReconnect without the slower probe.
                    if ( !Constants.fallbackValue.equals("Morpho MSO1300E2") && !peripheral.isReady()){
                        Log.d("PAIR_DEVICE","::::usbReconnect:::isReadyToSwipe false");
                        return "usbReconnect";
                    }
                    // Blocks this background thread until checkDevice finishes.
                    boolean isAlive = isDeviceReady();
                    if (isAlive) {
                        Log.d("PAIR_DEVICE","::::success:::");
                        return "success";
                    } else {
                        Log.d("PAIR_DEVICE","::::usbReconnect inform:::runUSBFingerprintInExecutorService false");
                        return "usbReconnect";
                    }
                } else {
                    Log.d("PAIR_DEVICE",":::tryAgain::::device.connect false");
                    return "tryAgain";
                }
            }
        }

        @Override
        protected void onPostExecute(String status) {
            handleConnectResult(status);
        }

        protected void handleConnectResult(String status) {
            // The dialog is dismissed and cleared first, whatever the status, even if dismissing
            // throws.
            super.onPostExecute(status);
            try{
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog = null;
            }
            // A noUSBDevice status matches none of these branches, so the screen just stays open.
            if (status != null && status.equals("success")) {
                SdkConfig.deviceConnected=true;
                Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.device_connected), Toast.LENGTH_LONG).show();
                Constants.sdkCode=null;
                finishWithResult();
            }
            if (status != null && status.equals("usbReconnect")) {
                showReconnectDialog();
            }
            if (status != null && status.equals("notSupported")) {
                Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.device_not_supported_msg), Toast.LENGTH_LONG).show();
            }
            // connectAttempts counts tryAgain results. The first makes it 1 and shows a toast. The
            // second makes it 2 and shows the reconnect dialog, which resets it to 0. Picking a
            // spinner entry also resets it.
            if (status != null && status.equals("tryAgain")) {
                SdkConfig.connectAttempts++;
                if(SdkConfig.connectAttempts >1) {
                    showReconnectDialog();
                }else{
                    Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns null when setup fails. Otherwise it returns whatever peripheral the application
     * object holds after initPeripheral.
     */
    private PeripheralDevice getPeripheralDevice(){
        if (!configureAppDevice())
            return null;
        PeripheralDevice peripheralDevice = appContext.getPeripheral() ;
        return peripheralDevice;
    }
    /**
     * Reinitialises the peripheral for the selected name with Constants.serverCode. Any exception
     * is logged and gives false, which callers treat as no device.
     */
    public boolean configureAppDevice() {
        boolean success = false;
        try {
            appContext = ((AppitApplication) getApplicationContext());
            if (appContext == null) {
                return success;
            }
            appContext.initPeripheral(selectedDevice.getName(),Constants.serverCode);
            success = true;
        } catch (Exception e) {
            Log.d("PAIR_DEVICE","APPIT:AppItService:catch:getApplicationContext is null");
            Log.e("PAIR_DEVICE",String.valueOf(e.getMessage()));
        }
        return success;
    }


    /**
     * Submits checkDevice to a new single-thread executor and waits on future.get, so the call is
     * synchronous for its caller. An interrupted or failed wait returns false. The WebCancelScan
     * flag is cleared first.
     */
    public  Boolean isDeviceReady() {
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan",false,AppContext.getContext());
        final AtomicBoolean isReady = new AtomicBoolean(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return checkDevice();
            }
            public Boolean checkDevice() {
                String configuredTimeout="";
                try {
                    // Saves the configured timeout so it can be restored after the probe. When the
                    // preference is blank, 50 is written and kept as the value.
                    if (SdkUtils.isBlank(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE",""))){
                        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50");
                        configuredTimeout = "50";
                    } else {
                        configuredTimeout = SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE","");
                    }
                    // The probe runs with the timeout preference set to 1. The saved value is
                    // written back after the try, so it is restored even if the probe throws.
                    // Example: with 45 saved, the probe sees 1 and 45 is restored.
                    SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "1");
                    PeripheralDevice peripheralDevice = getPeripheralDevice();
                    if (null != peripheralDevice) {
                        // The probe depends on the label in Constants.fallbackValue. One label
                        // asks the peripheral's isReady, another counts as ready at once, and any
                        // other calls captureTemplate and ignores its result.
                        if (Constants.fallbackValue.equals("IB Watson Mini")){
                            isReady.set(peripheralDevice.isReady());
                        } else if (Constants.fallbackValue.equals("Morpho MSO1300E2")){
                            isReady.set(true);
                        } else {
                            peripheralDevice.captureTemplate();
                        }
                        // A capture status (counterZ) of 0 or 1 marks the reader ready, whichever branch ran
                        // above.
                        if(SdkConfig.counterZ==1||SdkConfig.counterZ==0){
                            isReady.set(true);
                        }
                    }
                }catch (Exception e){
                    Log.e("PAIR_DEVICE", String.valueOf(e.getMessage()), e);
                }

                SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", configuredTimeout);
                return isReady.get();
            }
        };
        Future<Boolean> future = executor.submit(callable);
        executor.shutdown();
        try {
            boolean result = future.get().booleanValue();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports the device's stored timeout and image size, which the pair button set from the
     * fields. The minimum image size is saved again from the edit text before the device is handed
     * to the application object.
     */
    private void finishWithResult() {
        resultParams.put("DeviceType", selectedDevice.getName());
        resultParams.put("DeviceTimeout", selectedDevice.getTimeout()+"");
        resultParams.put("ImageSize", selectedDevice.getImageSize()+"");
        SettingsPrefs.setMinImageSize(minImageSizeEdit.getText().toString());
        appContext.setFingerprintCapture(selectedDevice);
        finishWithStatus(ResponseStatusCode.SUCCESS);
    }

    /**
     * Resets the counter so the next tryAgain shows a toast first. The dialog can't be cancelled,
     * so Continue is the only way out, and it starts a fresh UsbConnectTask.
     */
    private void showReconnectDialog() {
        SdkConfig.connectAttempts = 0;
        AlertDialog messageDialog = new AlertDialog.Builder(this)
                .setTitle("Reconnect")
                .setMessage("Please unplug and plug the USB fingerprint device. Press Continue when finished.")
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        new PairDeviceActivity.UsbConnectTask().execute();
                    }
                }).create();

        messageDialog.show();
    }

    @Override
    public void onBackPressed() {
        finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }
    /**
     * Calls the ImageProcessingResponseListener when there is one; otherwise it casts the SDK
     * response listener to FingerprintCaptureListener. Success sends resultParams, and every other
     * status sends an empty map. On the UI thread the runnable runs at once, so the listener is
     * called before finish.
     */
    public void finishWithStatus(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ResponseStatusCode.SUCCESS == status) {
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(resultParams,
                                ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }else{
                        ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(resultParams, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }else{
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(new HashMap<String, String>(),
                                ResponseStatusCode.getResponse(status));
                    }else{
                        ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
        finish();
    }
}
