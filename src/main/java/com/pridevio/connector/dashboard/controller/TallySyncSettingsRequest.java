package com.pridevio.connector.dashboard.controller;

/**
 * Body of the sync-settings request, named by ApiEndpoints.SYNC_CONFIGURATION(payload).
 */
public class TallySyncSettingsRequest {
}
