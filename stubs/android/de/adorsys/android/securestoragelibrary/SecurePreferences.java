package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the secure storage library's SecurePreferences (not served by any registry): keeps
 * each value in the app's SharedPreferences.
 */
public final class SecurePreferences {
    private static final String PREFERENCES_NAME = "SecurePreferences";

    private SecurePreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void removeValue(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }
}
