/*
 * Wraps the "TALLADEX" preferences, with string get and put.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values (the preferences "TALLADEX"): "TOKEN", the push token; "MSGIDX", the last push message's index.
 */
public class PrefsManager {
    private final SharedPreferences prefs;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("TALLADEX", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new wrapper over the application context, so holding one keeps no
     * Activity alive.
     */
    public static PrefsManager getInstance(Context context) {
        return new PrefsManager(context.getApplicationContext());
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getString already sees the value.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as the empty string.
        return prefs.getString(key, "");
    }
}
