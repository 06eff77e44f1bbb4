/*
 * Static Gson wrapper that turns objects into JSON text and back through one shared Gson instance.
 */
package com.weltevel.baselib.json;

import com.google.gson.Gson;

public class JSON {

    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
