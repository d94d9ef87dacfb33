package com.utility;

import com.google.gson.Gson;

public class DataUtils {

    /**
     * Parses JSON into the given class; null when the text is null, empty or malformed.
     */
    public static <T> T parserObject(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) return null;
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
