/*
 * Reads and writes tracking settings in a private SharedPreferences file named TSConfig. A key
 * that was never stored reads as enabled false, trackingMode 1 or isMoving false. Every
 * getInstance call builds a new wrapper, but all wrappers share the stored values, so a write
 * through one is read through the others.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/** The stored config, kept in the app's SharedPreferences. */
public class TSConfig {
    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    /** Stores every key of the given object. */
    public void updateWithJSONObject(JSONObject config) {
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            // Booleans and Integers keep their types so getBoolean and getInt can read them back,
            // and any other value, such as 1.5 or a nested object, is stored as its string;
            // {'isMoving':true,'trackingMode':0} stores a boolean and an int.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, value.toString());
            }
        }
        // One apply covers all keys, and keys absent from the object keep their stored values, so
        // successive calls merge rather than replace.
        editor.apply();
    }

    public boolean getEnabled() {
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    /** 1: location tracking, 0: geofences only. */
    public int getTrackingMode() {
        return preferences.getInt("trackingMode", 1);
    }

    public void setTrackingMode(int mode) {
        preferences.edit().putInt("trackingMode", mode).apply();
    }

    public boolean getIsMoving() {
        return preferences.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        preferences.edit().putBoolean("isMoving", isMoving).apply();
    }
}
