package com.pridevio.connector.sync;

/**
 * Receives progress reports from the sync coordinators.
 */
@FunctionalInterface
public interface SyncProgressListener {
    void onProgress(String task, double progress, String message);
}
