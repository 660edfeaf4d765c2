package com.company.project.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Search histories kept in SharedPreferences, one JSON list per key.
 */
public class SharedPrefrenceHelper {

    private static final String PREFERENCE_NAME = "shared_prefrence";

    /**
     * @return the stored list, or null when nothing was stored under the key
     */
    public static List<String> getListStringValue(Context context, String key) {
        String json = preferences(context).getString(key, null);
        if (json == null) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the element type String at runtime, which a plain
        // List.class would lose.
        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static void storeListStringValue(Context context, String key, List<String> values) {
        // The whole list under the key is replaced; apply() writes to disk in the background, but
        // a read right after already sees the new value.
        preferences(context).edit().putString(key, new Gson().toJson(values)).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
