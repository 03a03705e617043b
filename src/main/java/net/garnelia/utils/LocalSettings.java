/*
 * Wraps SharedPreferences with typed static getters and setters keyed by string. Each call
 * resolves the preferences object anew through the application context, so no instance or Activity
 * is needed. Setters write with apply, while clear uses commit. Dates are stored as plain longs,
 * so getDate, setDate, getLong and setLong can share a key.
 */
package net.garnelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import net.garnelia.GarneLiaApp;

/**
 * Static access to the app's single private preferences file, "GarneLiaPrefs".
 */
public class LocalSettings
{
    /**
     * commit writes synchronously, so the wipe is already on disk when clear returns, unlike the
     * apply used by the setters.
     */
    public static void clear() {
        var sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public static Date getDate(String key, Date defaultValue) {
        // -1 marks a missing key, so a Date whose getTime() is -1 reads back as defaultValue
        // rather than as that Date.
        var time = getSharedPreferences().getLong(key, -1L);
        return time == -1L ? defaultValue : new Date(time);
    }

    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getSharedPreferences().getLong(key, defaultValue);
    }

    public static SharedPreferences getSharedPreferences() {
        return GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply updates the in-memory copy at once, so a following get sees the value while the
        // disk write finishes in the background.
        var sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.putBoolean(key, value);
        sharedPreferencesEditor.apply();
    }

    public static void setDate(String key, Date value) {
        var sharedPreferencesEditor = getSharedPreferences().edit();
        // value must be non-null, since getTime() is called on it; there is no removal path here
        // as in setString.
        sharedPreferencesEditor.putLong(key, value.getTime());
        sharedPreferencesEditor.apply();
    }

    public static void setInt(String key, int value) {
        var sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.putInt(key, value);
        sharedPreferencesEditor.apply();
    }

    public static void setLong(String key, long value) {
        var sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.putLong(key, value);
        sharedPreferencesEditor.apply();
    }

    public static void setString(String key, String value) {
        var sharedPreferencesEditor = getSharedPreferences().edit();
        // A null value deletes the key, so a later getString returns the caller's defaultValue.
        if(value == null) {
            sharedPreferencesEditor.remove(key);
        } else {
            sharedPreferencesEditor.putString(key, value);
        }
        sharedPreferencesEditor.apply();
    }
}
