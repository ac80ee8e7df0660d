package com.dravira.ASMMobile.Utils.CustomizeLanguage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class CustomLanguage {

    /**
     * Applies the language, a locale tag such as "en-US", to the context's resources.
     */
    public static void setLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Locale.forLanguageTag takes hyphenated tags: "zh-HK" gives language zh, region HK.
        config.setLocale(Locale.forLanguageTag(language));
        // Only this context's resources get the new configuration.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
