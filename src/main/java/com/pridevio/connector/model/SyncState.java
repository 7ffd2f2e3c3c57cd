/*
 * Holds per-company sync progress (the last alter ids seen, the last sync times, and per-company
 * maps of those values) plus user settings such as the sync interval, theme and anchor day. Lombok
 * @Data generates its accessors, equals and hashCode.
 */
package com.pridevio.connector.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SyncState {
    private String companyId;
    /**
     * The alter-id counters default to 0L rather than null, so a fresh state reads 0 before any
     * sync.
     */
    private Long lastVoucherAlterId = 0L;
    private Long lastStockItemAlterId = 0L;
    private Long lastLedgerAlterId = 0L;
    private String lastVoucherSyncTime;
    private String lastMasterSyncTime;
    private Map<String, String> masterSyncTimes = new HashMap<>();
    private Map<String, Long> companyVoucherAlterIds = new HashMap<>();
    private int defaultSyncIntervalSeconds = 20;
    private String preferredTheme = "CUSTOM";
    // Time of the next weekly full sync, in epoch millis. 0 = unset.
    private Long nextWeeklyFullSyncMillis = 0L;
    private String syncAnchorDay = "MONDAY";
}
