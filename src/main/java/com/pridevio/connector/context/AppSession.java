package com.pridevio.connector.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory session shared by every screen and the sync: token, ids, licence info and sync stats.
 */
public final class AppSession {

    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppSession() {
    }

    public static void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static Object get(String key) {
        return values.get(key);
    }

    public static String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    public static void clear() {
        values.clear();
    }
}
