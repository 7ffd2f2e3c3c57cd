package com.pridevio.connector.sync;

import com.pridevio.connector.util.AppState;

/**
 * Records per-company sync progress in {@link AppState#syncState} and saves it.
 */
public class SyncStateManager {

    public static synchronized void updateMasterState(String companyId, String masterType, String time) {
        AppState.syncState.getMasterSyncTimes().put(companyId + "_" + masterType, time);
        AppState.syncState.setLastMasterSyncTime(time);
        AppState.saveState();
    }
}
