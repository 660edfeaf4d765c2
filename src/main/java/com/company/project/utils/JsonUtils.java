package com.company.project.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON text of beans and lists (Gson; field names are the JSON keys).
 */
public class JsonUtils {

    /**
     * Gson is thread-safe, so one shared instance serves all calls.
     */
    private static final Gson GSON = new Gson();

    public static String beanToJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        // Null or empty JSON text gives null.
        return GSON.fromJson(json, clazz);
    }

    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        // The element class is carried in the type, so elements come out as T rather than maps.
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
