/*
 * Loads application.properties from the classpath once, when the class is initialised. A missing
 * file or a load error leaves the table empty and is only reported on stderr.
 */
package com.pridevio.connector.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads application.properties; a system property of the same name wins.
 */
public final class PropertyLoader {

    private static final Properties properties = new Properties();

    static {
        try (InputStream is = PropertyLoader.class.getResourceAsStream("/application.properties")) {
            if (is != null) {
                properties.load(is);
            }
        } catch (Exception e) {
            System.err.println("[CONFIG] Failed to load application.properties: " + e.getMessage());
        }
    }

    private PropertyLoader() {
    }

    public static String get(String key) {
        // The file's value serves as the default for System.getProperty, so passing -Dkey=value on
        // the command line overrides it.
        return System.getProperty(key, properties.getProperty(key));
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }
}
