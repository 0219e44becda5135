/*
 * Checks SecurePrefs against Robolectric's application context. Unset keys read as an empty string
 * and false, and written strings (an empty one included) and booleans read back unchanged. The raw
 * SharedPreferences file named by the first argument must hold three entries, with none of the
 * plain names or values in it. After SdkConfig.counterZ is reset, isWebCancelled must report the
 * stored cancel and leave that counter at 12.
 */
package com.fenmevia.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenmevia.core.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    @Test
    public void valuesRoundTripEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", SecurePrefs.getValue("WebTemp", "WebAction", context));
        assertFalse(SecurePrefs.getBoolean("WebTemp", "WebCancelScan", context));

        SecurePrefs.putValue("WebTemp", "WebAction", "WebFingerprint", context);
        SecurePrefs.putValue("WebTemp", "WebFPModel", "", context);
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", true, context);
        assertEquals("WebFingerprint", SecurePrefs.getValue("WebTemp", "WebAction", context));
        assertEquals("", SecurePrefs.getValue("WebTemp", "WebFPModel", context));
        assertTrue(SecurePrefs.getBoolean("WebTemp", "WebCancelScan", context));

        // neither names nor values are stored in the clear
        Map<String, ?> stored = context.getSharedPreferences("WebTemp", Context.MODE_PRIVATE).getAll();
        // Three puts give three entries, so the empty string written for WebFPModel is stored as
        // an entry of its own and not dropped.
        assertEquals(3, stored.size());
        for (Map.Entry<String, ?> e : stored.entrySet()) {
            assertFalse(e.getKey(), e.getKey().contains("Web"));
            assertFalse(String.valueOf(e.getValue()), String.valueOf(e.getValue()).contains("WebFingerprint"));
        }

        // a cancel stored by the web flow ends the capture as cancelled
        SdkConfig.counterZ = 0;
        assertTrue(SecurePrefs.isWebCancelled(context));
        assertEquals(12, SdkConfig.counterZ);
    }
}
