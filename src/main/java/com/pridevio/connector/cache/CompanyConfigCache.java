/*
 * Keeps a JSON tree in a file in the working directory and reports it fresh while the file's
 * last-modified time is under 24 hours old. Freshness looks only at the file's age, not its
 * contents, so a fresh but unreadable file still makes readCache return null. Both I/O methods
 * print failures to stderr instead of throwing.
 */
package com.pridevio.connector.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.Duration;

/**
 * Keeps the backend's company-config list in a file, fresh for a fixed window.
 */
public final class CompanyConfigCache {

    private static final File CACHE_FILE = new File("company_config_cache.json");
    private static final long MAX_AGE_MILLIS = Duration.ofHours(24).toMillis();
    private static final ObjectMapper mapper = new ObjectMapper();

    private CompanyConfigCache() {
    }

    public static boolean isCacheValid() {
        // Each write renews the age. A file written 23 hours ago counts as valid and one written
        // 25 hours ago does not.
        return CACHE_FILE.exists() && System.currentTimeMillis() - CACHE_FILE.lastModified() < MAX_AGE_MILLIS;
    }

    public static JsonNode readCache() {
        try {
            return mapper.readTree(CACHE_FILE);
        } catch (Exception e) {
            System.err.println("[CACHE] Failed to read company config cache: " + e.getMessage());
            return null;
        }
    }

    public static void writeCache(JsonNode data) {
        try {
            mapper.writeValue(CACHE_FILE, data);
        } catch (Exception e) {
            System.err.println("[CACHE] Failed to write company config cache: " + e.getMessage());
        }
    }
}
