package com.fenmevia.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fenmevia.core.SdkUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages the SDK's screens come in, and switching a context's resources to one of them
 * (English when none is given).
 */
public class LocaleHelper {

    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "es", "my", "ar");

    public static boolean isSupportedLanguage(String language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(SdkUtils.isBlank(language) ? "en" : language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
