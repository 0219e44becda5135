/*
 * Holds two independent string-to-string maps that start empty. Setters store the given map
 * itself, and getters return the live map, so changes made through either reach this object.
 * config.UiConfigProvider keeps each screen's UI settings (primary) and labels (secondary) in one;
 * ImageProcessingSDK reads them under the names at the end.
 */
package com.fenmevia.store;

import java.util.HashMap;

public class StringMapPair {

    private HashMap<String, String> primary = new HashMap<>();
    private HashMap<String, String> secondary = new HashMap<>();

    public HashMap<String, String> getPrimary() {
        return primary;
    }

    public void setPrimary(HashMap<String, String> primary) {
        this.primary = primary;
    }

    public HashMap<String, String> getSecondary() {
        return secondary;
    }

    public void setSecondary(HashMap<String, String> secondary) {
        this.secondary = secondary;
    }

    public HashMap<String, String> getUiConfig() {
        return primary;
    }

    public HashMap<String, String> getConfigMap() {
        return primary;
    }

    public HashMap<String, String> getConfigurations() {
        return primary;
    }

    public HashMap<String, String> getUIConfiguration() {
        return primary;
    }

    public HashMap<String, String> getLabels() {
        return secondary;
    }

    public HashMap<String, String> getLabelMap() {
        return secondary;
    }
}
