/*
 * Tests how the SDK answers GPS coordinate requests, in a Robolectric environment with a stub
 * image-processing server. setUp initializes the SDK against the stub, clears what that
 * initialization recorded and turns on the shadow GPS provider. Each request is driven in a fixed
 * order: the SDK starts PermissionAcceptActivity, answerPermissionScreen feeds that screen the
 * user's answer, then fix simulates a location and runs the main looper. After that the test
 * asserts on the RecordingListener calls and on the values stored in GeoLocation.
 */
package com.fenmevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.location.GeoLocation;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsCoordinateJobTest {

    /**
     * One permission array serves two purposes: granting or denying on the shadow application, and
     * the permissions argument that the permission screen's result callback receives.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final RecordingListener rec = new RecordingListener();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        SdkTestHost.initialize(host, server.getUrl(), rec);
        // Drops the calls recorded during initialization, so later counts only see calls made by
        // the test body.
        rec.clear();
        locations = shadowOf(app.getSystemService(LocationManager.class));
        // With GPS on, getGPSCoordinate goes on to wait for a fix; the second test switches the
        // providers off to get the ENABLE_GPS answer instead.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachFixIsKeptAndAnsweredOnceAfterThePermissionScreen() {
        // GPS asked at initialize: the fix is kept as the initial one, the host is not told
        ImageProcessingSDK.initializeAsync(host, server.getUrl(), SdkTestHost.LOGIN_ID, SdkTestHost.PASSWORD,
                SdkTestHost.MERCHANT_ID, SdkTestHost.PRODUCT_ID, SdkTestHost.PRODUCT_NAME, "en", false, true);
        // The screen is answered before the fix is simulated, because the tests always run the
        // permission step before the location step.
        answerPermissionScreen(PackageManager.PERMISSION_GRANTED);
        fix(10.5, 20.25);
        // The fix taken during initialization is expected as the detail latitude, and no
        // onGPSCoordinateAvailable call is made for it.
        assertEquals("10.5", GeoLocation.getDetailLatitude());
        assertNull(rec.last("onGPSCoordinateAvailable"));
        rec.clear();

        // on demand, with the permission screen again: one answer, one stored fix
        shadowOf(app).denyPermissions(FINE);
        ImageProcessingSDK.getInstance().getGPSCoordinate(host);
        answerPermissionScreen(PackageManager.PERMISSION_GRANTED);
        fix(-33.5, 151.75);
        List<RecordingListener.Call> calls = rec.calls();
        // The message lists every recorded call if the count is not exactly one.
        assertEquals(calls.toString(), 1, calls.size());
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), calls.get(0).status());
        assertEquals("-33.5", calls.get(0).result.get("Latitude"));
        assertEquals("151.75", calls.get(0).result.get("Longitude"));
        // The on-demand fix updates the plain longitude to 151.75, while the detail latitude stays
        // at 10.5 from the fix taken at initialization.
        assertEquals("151.75", GeoLocation.getLongitude());
        assertEquals("10.5", GeoLocation.getDetailLatitude());

        // permission already held: straight to the fix
        ImageProcessingSDK.getInstance().getGPSCoordinate(host);
        // No permission screen is answered here because the grant from the previous step still
        // holds; the call count therefore goes from 1 to 2.
        fix(1.0, 2.0);
        assertEquals(2, rec.calls().size());
        assertEquals("1.0", rec.last("onGPSCoordinateAvailable").result.get("Latitude"));
    }

    @Test
    public void deniedPermissionAndLocationOffAnswerTheirCodes() {
        // Routes the SDK's callbacks to rec for this test, using the SDK that setUp already
        // initialized.
        SdkTestHost.useListener(rec, true);
        ImageProcessingSDK.getInstance().getGPSCoordinate(host);
        // await waits up to 5000 ms, so the test does not depend on the denial being delivered
        // before the call returns.
        answerPermissionScreen(PackageManager.PERMISSION_DENIED);
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await("onGPSCoordinateAvailable", 5000).status());

        rec.clear();
        // With the permission held and both the GPS and network providers off, no permission
        // screen opens and the answer is ENABLE_GPS.
        shadowOf(app).grantPermissions(FINE);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ImageProcessingSDK.getInstance().getGPSCoordinate(host);
        assertEquals(ResponseStatusCode.ENABLE_GPS.getStatusCode(), rec.await("onGPSCoordinateAvailable", 5000).status());
    }

    /** Builds the permission screen the SDK started and gives it the user's answer. */
    private void answerPermissionScreen(int grant) {
        // getNextStartedActivity takes the intent off the shadow's queue; if nothing was started
        // it returns null, and the next line fails.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionAcceptActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the started intent, so it receives whatever the SDK put into
        // it.
        PermissionAcceptActivity screen = Robolectric.buildActivity(PermissionAcceptActivity.class, started).setup().get();
        // The grant is applied to the shadow application before the result callback runs, so the
        // permission state matches the answer given; a denial leaves the permissions as they were.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(FINE);
        }
        screen.onRequestPermissionsResult(7, FINE, new int[]{grant});
    }

    /**
     * Simulates one GPS fix at the given coordinates, stamped with the current time. Idling the
     * main looper runs the queued callbacks, so the listener calls are recorded before the caller
     * asserts.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
