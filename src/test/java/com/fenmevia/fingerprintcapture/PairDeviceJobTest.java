/*
 * Tests the reader-pairing screen, built directly, with no SDK initialize or server. The test
 * picks a reader in the spinner and checks its default timeout. It then clicks pair with a timeout
 * below and above the 20..90 s range and with an empty image size, each of which must put an error
 * on the field and send no callback. It then pairs with valid values and checks three things: the
 * listener's map, the application's peripheral and the stored preferences.
 */
package com.fenmevia.fingerprintcapture;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.peripheral.impl.futronic.FutronicPeripheral;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The pairing screen a host starts by intent: choose a reader, probe it, answer with its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppitApplication.class)
public class PairDeviceJobTest {

    @Test
    public void pairsTheChosenReaderWithItsTimeoutAndImageSize() {
        RecordingListener rec = new RecordingListener();
        // rec is installed as the SDK's listener before the screen is built, so the screen reports
        // to it.
        SdkTestHost.useListener(rec, false);
        PairDeviceActivity screen = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.device_type_spinner)).setSelection(1);
        // Position 1 was chosen above, the reader later reported as Futronic FS80/FS88. Running
        // the main looper delivers the posted selection, after which the fields hold that reader's
        // defaults, such as a 50 s timeout.
        shadowOf(getMainLooper()).idle();
        EditText timeout = screen.findViewById(R.id.timeout_value_edttxt);
        EditText size = screen.findViewById(R.id.min_img_size_edttxt);
        assertEquals("50", timeout.getText().toString());

        // the timeout must lie in 20..90 s
        timeout.setText("15");
        // 15 is below the 20 s minimum, so the click only sets an error on the timeout field.
        screen.findViewById(R.id.pairAndConnectBt).performClick();
        assertEquals(screen.getString(R.string.minimun_fingerprint_device_timeout), timeout.getError());
        timeout.setText("95");
        screen.findViewById(R.id.pairAndConnectBt).performClick();
        assertEquals(screen.getString(R.string.maximum_fingerprint_device_timeout), timeout.getError());
        // an empty image size is refused on the field, not parsed
        timeout.setText("45");
        // The timeout is valid here, so only the image-size check can fail.
        size.setText("");
        screen.findViewById(R.id.pairAndConnectBt).performClick();
        assertEquals(screen.getString(R.string.min_image_size_hint), size.getError());
        // None of the refused clicks reached the listener.
        assertTrue(rec.calls().isEmpty());

        timeout.setText("45");
        size.setText("25");
        screen.findViewById(R.id.pairAndConnectBt).performClick();
        // Pairing probes the reader before answering, so the wait allows 15 s.
        RecordingListener.Call call = rec.await("onFingerprintCaptureFinished", 15000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        Map<String, String> r = call.result;
        assertEquals("Futronic FS80/FS88", r.get("DeviceType"));
        assertEquals("45", r.get("DeviceTimeout"));
        assertEquals("25", r.get("ImageSize"));
        // After pairing, the application holds a FutronicPeripheral.
        assertTrue(((AppitApplication) RuntimeEnvironment.getApplication()).getPeripheral() instanceof FutronicPeripheral);
        // the probe ran with a 1 s timeout and put the chosen one back
        assertEquals("45", SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", ""));
        // The Futronic image-size preference holds the chosen 25.
        assertEquals("25", SettingsPrefs.getPreferenceValue("FUTRONIC_MIN_IMAGE_SIZE", ""));
    }
}
