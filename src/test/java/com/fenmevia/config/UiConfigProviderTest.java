/*
 * Tests UI configuration layering. init loads the SDK's asset defaults, and applyConfig places the
 * host's JSON on top in a separate custom layer. Values are exposed per screen (front, back, face
 * detection, barcode) and in general, with numbers kept as text. The test also checks that
 * malformed JSON leaves the existing customization in place, while a new valid JSON replaces it
 * completely.
 */
package com.fenmevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiConfigProviderTest {

    @Test
    public void hostJsonIsAppliedOverTheAssetDefaults() {
        // A set-up Activity provides the context that init reads the asset defaults through.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiConfigProvider.init(activity);
        // id_light_threshold is given as the number 80 and fd_focus_threshold as the string "20";
        // both are expected back as text.
        UiConfigProvider.applyConfig("{\"labels\":{\"voice_title\":\"Speak\"},"
                + "\"front\":{\"configuration\":{\"id_light_threshold\":80,\"id_capture_portrait\":\"N\"},"
                + "\"labels\":{\"light\":\"Brightness\"}},"
                + "\"face_detection\":{\"configuration\":{\"fd_focus_threshold\":\"20\"}}}");

        // the host's layer, per screen and general, numbers kept as text
        assertEquals("80", UiConfigProvider.frontCustom().getUiConfig().get("id_light_threshold"));
        assertEquals("N", UiConfigProvider.getFrontGlobalConfig().getConfigMap().get("id_capture_portrait"));
        assertEquals("Brightness", UiConfigProvider.frontCustom().getLabels().get("light"));
        assertEquals("20", UiConfigProvider.getFaceDetectionConfig().getConfigurations().get("fd_focus_threshold"));
        assertEquals("Speak", UiConfigProvider.getCustomConfig().getLabels().get("voice_title"));
        // The back screen was not in the JSON, so its custom layer stays empty.
        assertTrue(UiConfigProvider.backCustom().getUiConfig().isEmpty());

        // the SDK's defaults from its asset stay beneath
        assertEquals("70", UiConfigProvider.frontDefault().getUiConfig().get("id_light_threshold"));
        // getFrontCustomConfig is expected to give the asset value 70 here, not the host's 80.
        assertEquals("70", UiConfigProvider.getFrontCustomConfig().getConfigMap().get("id_light_threshold"));
        assertEquals("60", UiConfigProvider.getDefaultConfig().getConfigMap().get("fd_light_threshold"));
        assertEquals("500", UiConfigProvider.defaultBarcodeScreen().getUIConfiguration().get("barcode_max_image_size"));

        // an unreadable JSON keeps the customisation; a new one takes its place
        UiConfigProvider.applyConfig("{\"front\":");
        assertEquals("80", UiConfigProvider.frontCustom().getUiConfig().get("id_light_threshold"));
        // A valid new JSON replaces the whole custom layer, so the front values and the general
        // labels from the first JSON are gone.
        UiConfigProvider.applyConfig("{\"back\":{\"configuration\":{\"id_light_threshold\":\"90\"}}}");
        assertEquals("90", UiConfigProvider.backCustom().getUiConfig().get("id_light_threshold"));
        assertTrue(UiConfigProvider.frontCustom().getUiConfig().isEmpty());
        assertTrue(UiConfigProvider.getCustomConfig().getLabels().isEmpty());
    }
}
