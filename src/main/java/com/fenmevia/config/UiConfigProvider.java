/*
 * The per-screen UI settings and label texts the SDK starts its capture screens with, in two layers:
 * the host's customisation JSON (applyConfig, from ImageProcessingSDK.customizeUserInterface) and the
 * SDK's defaults (init, from the asset ui_configuration.json when the SDK is initialised).
 * ImageProcessingSDK reads a setting from the call's own JSON first, then the host's layer, then the
 * defaults, then its own fallback value.
 *
 * Both documents have the same shape; a part that is missing gives empty maps, values are kept as text:
 *   { "configuration": { key: value, .. }, "labels": { key: text, .. },      general part
 *     "front": { "configuration": {..}, "labels": {..} },                    one part per screen
 *     "back", "generic_document", "snippet", "slanted", "front_secondary", "back_secondary",
 *     "face_detection", "barcode", "signature": likewise }
 * Voice recording and four-finger capture read the host's general part; face detection reads its own
 * part of the host's JSON, and it reads its defaults, like those two, from the general part.
 */
package com.fenmevia.config;

import android.app.Activity;
import android.util.Log;

import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.store.StringMapPair;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UiConfigProvider {

    private static final String TAG = "UiConfigProvider";

    public static final String DEFAULT_CONFIG_ASSET = "ui_configuration.json";

    private static final String CONFIGURATION = "configuration";
    private static final String LABELS = "labels";

    private static final String GENERAL = "";
    private static final String FRONT = "front";
    private static final String BACK = "back";
    private static final String GENERIC_DOCUMENT = "generic_document";
    private static final String SNIPPET = "snippet";
    private static final String SLANTED = "slanted";
    private static final String FRONT_SECONDARY = "front_secondary";
    private static final String BACK_SECONDARY = "back_secondary";
    private static final String FACE_DETECTION = "face_detection";
    private static final String BARCODE = "barcode";
    private static final String SIGNATURE = "signature";

    private static final String[] SCREENS = {FRONT, BACK, GENERIC_DOCUMENT, SNIPPET, SLANTED,
            FRONT_SECONDARY, BACK_SECONDARY, FACE_DETECTION, BARCODE, SIGNATURE};

    private static HashMap<String, StringMapPair> customized = readParts(new JSONObject());
    private static HashMap<String, StringMapPair> defaults = readParts(new JSONObject());

    // Loads the SDK's default layer from its assets
    public static void init(Activity activity) {
        try {
            defaults = readParts(new JSONObject(SdkXmlUtils.readAssetFile(activity, DEFAULT_CONFIG_ASSET)));
        } catch (JSONException e) {
            Log.e(TAG, "init: " + DEFAULT_CONFIG_ASSET + " not read: " + e.getMessage());
        }
    }

    // Takes the host's customisation in place of the one given before; an unreadable JSON leaves it as it was
    public static boolean applyConfig(String json) {
        try {
            customized = readParts(new JSONObject(json));
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "applyConfig: " + e.getMessage());
            return false;
        }
    }

    private static HashMap<String, StringMapPair> readParts(JSONObject root) {
        HashMap<String, StringMapPair> parts = new HashMap<>();
        parts.put(GENERAL, readPart(root));
        for (String screen : SCREENS) {
            parts.put(screen, readPart(root.optJSONObject(screen)));
        }
        return parts;
    }

    private static StringMapPair readPart(JSONObject part) {
        StringMapPair pair = new StringMapPair();
        if (part != null) {
            pair.setPrimary(readMap(part.optJSONObject(CONFIGURATION)));
            pair.setSecondary(readMap(part.optJSONObject(LABELS)));
        }
        return pair;
    }

    private static HashMap<String, String> readMap(JSONObject object) {
        HashMap<String, String> map = new HashMap<>();
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    public static StringMapPair frontCustom() {
        return customized.get(FRONT);
    }

    public static StringMapPair frontDefault() {
        return defaults.get(FRONT);
    }

    public static StringMapPair backCustom() {
        return customized.get(BACK);
    }

    public static StringMapPair backDefault() {
        return defaults.get(BACK);
    }

    public static StringMapPair genericDocumentCustom() {
        return customized.get(GENERIC_DOCUMENT);
    }

    public static StringMapPair genericDocumentDefault() {
        return defaults.get(GENERIC_DOCUMENT);
    }

    public static StringMapPair snippetCustom() {
        return customized.get(SNIPPET);
    }

    public static StringMapPair snippetDefault() {
        return defaults.get(SNIPPET);
    }

    public static StringMapPair slantedCustom() {
        return customized.get(SLANTED);
    }

    public static StringMapPair slantedDefault() {
        return defaults.get(SLANTED);
    }

    public static StringMapPair frontSecondaryCustom() {
        return customized.get(FRONT_SECONDARY);
    }

    public static StringMapPair frontSecondaryDefault() {
        return defaults.get(FRONT_SECONDARY);
    }

    public static StringMapPair backSecondaryCustom() {
        return customized.get(BACK_SECONDARY);
    }

    public static StringMapPair backSecondaryDefault() {
        return defaults.get(BACK_SECONDARY);
    }

    // autoFill reads the host's layer as the "global" config and the defaults as the "custom" one
    public static StringMapPair getFrontGlobalConfig() {
        return frontCustom();
    }

    public static StringMapPair getFrontCustomConfig() {
        return frontDefault();
    }

    public static StringMapPair getBackGlobalConfig() {
        return backCustom();
    }

    public static StringMapPair getBackCustomConfig() {
        return backDefault();
    }

    public static StringMapPair getFaceDetectionConfig() {
        return customized.get(FACE_DETECTION);
    }

    // the host's general part: voice recording reads it as getCustomizedConfig, four-finger capture as getCustomConfig
    public static StringMapPair getCustomizedConfig() {
        return customized.get(GENERAL);
    }

    public static StringMapPair getCustomConfig() {
        return customized.get(GENERAL);
    }

    public static StringMapPair getDefaultConfig() {
        return defaults.get(GENERAL);
    }

    public static StringMapPair barcodeScreen() {
        return customized.get(BARCODE);
    }

    public static StringMapPair defaultBarcodeScreen() {
        return defaults.get(BARCODE);
    }

    public static StringMapPair signatureScreen() {
        return customized.get(SIGNATURE);
    }

    public static StringMapPair defaultSignatureScreen() {
        return defaults.get(SIGNATURE);
    }
}
