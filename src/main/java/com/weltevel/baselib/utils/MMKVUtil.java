/*
 * Reads and writes String values in MMKV's default store, casting the Object arguments to String
 * before each call.
 */
package com.weltevel.baselib.utils;

import com.tencent.mmkv.MMKV;

public class MMKVUtil {

    // The callers store and read Strings only.
    public static void setValue(String key, Object value) {
        MMKV.defaultMMKV().encode(key, (String) value);
    }

    public static Object getValue(String key, Object defaultValue) {
        return MMKV.defaultMMKV().decodeString(key, (String) defaultValue);
    }
}
