/*
 * Tests SettingsPrefs: reading with a default, writing, and storing a minimum image size for each
 * device. The device is chosen through the static Constants.fallbackValue, which tearDown resets
 * so later tests do not inherit it.
 */
package com.fenmevia.core;

import static org.junit.Assert.assertEquals;

import com.fenmevia.config.Constants;
import com.fenmevia.prefs.SecurePrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {

    @After
    public void tearDown() {
        Constants.fallbackValue = null;
    }

    @Test
    public void valuesAndTheMinimumImageSizeOfEachDevice() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        // An unset key returns the default that was passed in.
        assertEquals("50", SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));
        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "7");
        assertEquals("7", SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));

        // setMinImageSize stores under the current device's key, which SecurePrefs reads back
        String[] devices = {"Futronic FS80/FS88", "Eikon Touch 510", "IB Watson Mini", "Morpho MSO1300E2"};
        // Stores the values 30 to 33, one for each device name.
        for (int i = 0; i < devices.length; i++) {
            Constants.fallbackValue = devices[i];
            SettingsPrefs.setMinImageSize(String.valueOf(30 + i));
        }
        // Reading back only after all four are stored shows that the devices' keys do not
        // overwrite one another.
        for (int i = 0; i < devices.length; i++) {
            Constants.fallbackValue = devices[i];
            assertEquals(devices[i], 30 + i, SecurePrefs.getMinImageSize());
        }
        Constants.fallbackValue = "Unknown reader";
        SettingsPrefs.setMinImageSize("99");
        // For an unknown reader, 20 is read even though 99 was just stored.
        assertEquals(20, SecurePrefs.getMinImageSize());
    }
}
