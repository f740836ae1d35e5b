package com.tordevio.sdk.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class IntentHelper {
    /**
     * Logs every extra of the intent, one line each, at debug level under the given tag.
     */
    public static void dumpExtras(String tag, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            Log.d(tag, "Intent has no extras.");
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(tag, "Extra " + key + " = " + extras.get(key));
        }
    }
}
