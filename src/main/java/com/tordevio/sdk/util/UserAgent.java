/*
 * Builds the default HTTP headers from an IConfig: a User-Agent made of the app name, a fixed
 * version and build number, and device build fields, plus the default locale and the client key.
 */
package com.tordevio.sdk.util;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserAgent {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = UserAgent.class.getName();

    /**
     * With app name "Demo" this yields "Demo/1.38.6 #2884 (Android <release>; <model>
     * Build/<display>)", filled from android.os.Build.
     */
    private static final String FORMAT = "%s/%s #%s (Android %s; %s Build/%s)";

    public static String get(String appName) {
        return String.format(FORMAT, appName, "1.38.6", Integer.valueOf(2884),
                Build.VERSION.RELEASE, Build.MODEL, Build.DISPLAY);
    }

    public static Map<String, String> createHeaders(IConfig config) {
        Map<String, String> defaultHeaders = new HashMap<String, String>();
        defaultHeaders.put("User-Agent", get(config.getAppName()));
        // Locale.toString uses underscores, for example "en_US", not the hyphenated language-tag
        // form.
        defaultHeaders.put("Accept-Language", Locale.getDefault().toString());
        defaultHeaders.put("Client-Key", config.getClientKey());
        return defaultHeaders;
    }
}
