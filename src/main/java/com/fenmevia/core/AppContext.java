package com.fenmevia.core;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's current context and activity. The application sets the context when it is created;
 * each SDK screen sets itself as the current activity, and, when asked, as the context too.
 */
public class AppContext {

    private static Context context;
    private static Activity activity;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setActivity(Activity act, boolean useAsContext) {
        activity = act;
        if (useAsContext) {
            context = act;
        }
    }

    public static Activity getActivity() {
        return activity;
    }
}
