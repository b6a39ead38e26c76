/*
 * Static helpers that store, read and clear string values in one private SharedPreferences file.
 * Each call fetches that file again through the given Context.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's values (app info, device id), kept in the SharedPreferences file "de.peltezo.owa.lib".
 */
public class DataStorage {
    private static final String PREFERENCES = "de.peltezo.owa.lib";

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setValue(final Context context, final String key, final String value) {
        // commit writes synchronously before this method returns.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getStringValue(final Context context, final String key) {
        // Returns null for a key that was never set or was cleared.
        return getPreferences(context).getString(key, null);
    }

    public static void clearData(final Context context) {
        // Clears every key in this file only; other preference files are untouched.
        getPreferences(context).edit().clear().commit();
    }
}
