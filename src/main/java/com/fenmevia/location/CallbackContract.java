package com.fenmevia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fenmevia.client.Response;
import com.fenmevia.core.AppContext;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Map;

/**
 * Takes one location fix of the device (GPS, else network provider) per request and answers
 * the requester through CompletionListener.onGPSConnectionResponse: SUCCESS with the fix in
 * getLatitude/getLongitude (blank when none came in time), RESOLUTION_REQUIRED when location
 * is off.
 */
public class CallbackContract {

    private static final long FIX_TIMEOUT_MILLIS = 30000;

    private static CallbackContract instance;

    private String latitude = "", longitude = "";

    /**
     * Answers of the location settings check and of the SDK's server screens. Only the GPS answer
     * must be given; the request answers are empty unless the implementer needs them.
     */
    public interface CompletionListener {
        void onGPSConnectionResponse(Status status);

        default void onFaceMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onImageProcessingAndFaceMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onImageProcessingAndVideoMatchingRequestComplete(Map<String, String> results, Response response) {
        }

        default void onCustomerVerificationRequestComplete(Map<String, String> results, Response response) {
        }

        default void onCompleteOperationRequestComplete(Map<String, String> results, Response response) {
        }

        default void onExecuteCustomProductRequestComplete(Map<String, String> results, Response response) {
        }
    }

    public static synchronized CallbackContract getInstance() {
        if (instance == null) {
            instance = new CallbackContract();
        }
        return instance;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /** "latitude,longitude" of the last fix, "" when there is none. */
    public String getLocation() {
        return latitude.isEmpty() ? "" : latitude + "," + longitude;
    }

    public void requestLocation(final CompletionListener listener) {
        latitude = "";
        longitude = "";
        final LocationManager locationManager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        final String provider;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            listener.onGPSConnectionResponse(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off"));
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener[] fixListener = new LocationListener[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // no fresh fix in time: the last known one, if any
                locationManager.removeUpdates(fixListener[0]);
                answer(listener, locationManager.getLastKnownLocation(provider));
            }
        };
        fixListener[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handler.removeCallbacks(timeout);
                locationManager.removeUpdates(this);
                answer(listener, location);
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, 0L, 0f, fixListener[0], Looper.getMainLooper());
        } catch (SecurityException e) {
            listener.onGPSConnectionResponse(new Status(CommonStatusCodes.ERROR, e.getMessage()));
            return;
        }
        handler.postDelayed(timeout, FIX_TIMEOUT_MILLIS);
    }

    private void answer(CompletionListener listener, Location location) {
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        listener.onGPSConnectionResponse(new Status(CommonStatusCodes.SUCCESS));
    }
}
