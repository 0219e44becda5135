/*
 * Checks that CallbackContract answers each location request exactly once. With both the GPS and
 * network providers off, a request is answered at once with RESOLUTION_REQUIRED. With GPS on, the
 * answer waits for a fix and then reports it. A request that gets no fresh fix falls back to the
 * last known one once the main looper is advanced past thirty seconds. A single contract from
 * getInstance and a single answers list run through the whole test, so each assertion reads the
 * answers by their order of arrival.
 */
package com.fenmevia.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenmevia.core.AppContext;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackContractTest {

    @Test
    public void oneFixPerRequest() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        List<Status> answers = new ArrayList<>();
        CallbackContract contract = CallbackContract.getInstance();

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        contract.requestLocation(answers::add);
        // No looper idling happens between the request and this read, so the RESOLUTION_REQUIRED
        // answer is delivered synchronously inside requestLocation.
        assertEquals(CommonStatusCodes.RESOLUTION_REQUIRED, answers.get(0).getStatusCode());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        contract.requestLocation(answers::add);
        // With GPS enabled, the request stays pending: nothing is added until a fix arrives.
        assertEquals(1, answers.size());
        locations.simulateLocation(fix(12.5, -7.25));
        // Idling the main looper runs the queued delivery of the simulated fix, which answers the
        // pending request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertEquals(CommonStatusCodes.SUCCESS, answers.get(1).getStatusCode());
        // getLocation joins latitude and longitude with a comma, so the fix 12.5, -7.25 reads as
        // "12.5,-7.25".
        assertEquals("12.5,-7.25", contract.getLocation());

        // later fixes are not answered; a request without a fix in time takes the last known one
        locations.simulateLocation(fix(40.0, 3.5));
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix arrives after the request was already answered, so the count stays at 2.
        assertEquals(2, answers.size());
        contract.requestLocation(answers::add);
        // Straight after a new request, getLocation is empty, so starting a request clears the
        // stored location.
        assertEquals("", contract.getLocation());
        // Thirty-one seconds pass with no new fix. The request is then answered with SUCCESS from
        // the 40.0, 3.5 fix simulated earlier, read back through getLatitude and getLongitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(3, answers.size());
        assertEquals(CommonStatusCodes.SUCCESS, answers.get(2).getStatusCode());
        assertEquals("40.0", contract.getLatitude());
        assertEquals("3.5", contract.getLongitude());
    }

    /**
     * Builds a GPS-provider Location with the given coordinates, stamped with the current
     * wall-clock time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
