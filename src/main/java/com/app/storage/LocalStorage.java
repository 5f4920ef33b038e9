package com.app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalStorage {
    private final SharedPreferences prefs;

    public LocalStorage(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}
