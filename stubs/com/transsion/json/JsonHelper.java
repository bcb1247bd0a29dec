/*
 * Replacement for com.transsion.json.JsonHelper (the maker's JSON helper): hands on to Gson.
 */
package com.transsion.json;

import com.google.gson.Gson;

public final class JsonHelper {
    private static final Gson GSON = new Gson();

    private JsonHelper() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
