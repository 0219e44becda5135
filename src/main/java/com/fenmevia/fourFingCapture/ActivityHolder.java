package com.fenmevia.fourFingCapture;

import android.app.Activity;

/**
 * Holds a reference to an activity.
 */
public class ActivityHolder {

    private final Activity activity;

    ActivityHolder(final Activity activity) {
        this.activity = activity;
    }
}
