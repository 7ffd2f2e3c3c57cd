/*
 * Checks the backend's published connector version on a background thread and compares it with
 * VersionUtil.VERSION. When the published version is higher, it logs the version and shows an info
 * alert. The single shared instance holds no state, so concurrent checks don't interfere with each
 * other. A failed request or a bad reply is caught and logged, so it does not complete the
 * returned future exceptionally.
 */
package com.pridevio.connector.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.VersionUtil;

import java.util.concurrent.CompletableFuture;

/**
 * Asks the backend for the connector's latest version and tells the user when it is newer than this build.
 */
public class UpdateService {

    private static final UpdateService instance = new UpdateService();

    public static UpdateService getInstance() {
        return instance;
    }

    /** Runs off the FX thread; the returned future ends when the check is done. */
    public CompletableFuture<Void> checkForUpdates() {
        // runAsync without an executor runs on the common ForkJoinPool, not on the JavaFX thread.
        return CompletableFuture.runAsync(() -> {
            try {
                JsonNode latest = ApiExecutor.get(ApiEndpoints.CONNECTOR_UPDATE_URL);
                // A null reply or a missing field gives "", which isNewer treats as all zeros and
                // never newer. So latest is non-null whenever the alert below is built.
                String version = latest == null ? "" : latest.path("version").asText("");
                if (!isNewer(version, VersionUtil.VERSION)) {
                    return;
                }
                System.out.println("[UPDATE] Version " + version + " is available");
                AlertUtils.showInfo("Update Available", "FinlyticZ Connect " + version
                        + " is available (this is " + VersionUtil.VERSION + ").\nDownload it from "
                        + latest.path("downloadUrl").asText("the FinlyticZ portal") + ".");
            } catch (Exception e) {
                System.err.println("[UPDATE] Update check failed: " + e.getMessage());
            }
        });
    }

    private static boolean isNewer(String latest, String current) {
        // Splits on runs of non-digits and compares the parts in order, with missing or empty
        // parts counting as 0. For example, "1.10" against "1.9.2" gives 1=1, then 10>9, so true;
        // "1.0" against "1.0.0" is equal and returns false. A digit run too large for a long
        // throws, which the catch in checkForUpdates logs.
        String[] latestParts = latest.split("\\D+"), currentParts = current.split("\\D+");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            long latestNumber = i < latestParts.length && !latestParts[i].isEmpty() ? Long.parseLong(latestParts[i]) : 0;
            long currentNumber = i < currentParts.length && !currentParts[i].isEmpty() ? Long.parseLong(currentParts[i]) : 0;
            if (latestNumber != currentNumber) {
                return latestNumber > currentNumber;
            }
        }
        return false;
    }
}
