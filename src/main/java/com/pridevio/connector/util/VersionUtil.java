package com.pridevio.connector.util;

/**
 * This build's version, kept in one place.
 */
public final class VersionUtil {

    public static final String VERSION = "1.0.0";

    private VersionUtil() {
    }

    public static String getFullVersionString() {
        return "FinlyticZ Connect v" + VERSION;
    }
}
