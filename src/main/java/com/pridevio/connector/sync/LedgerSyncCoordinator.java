package com.pridevio.connector.sync;

public class LedgerSyncCoordinator {
    public static int syncLedgersIncremental(String companyId, String companyName, SyncProgressListener listener) { return 0; }
    public static int syncLedgersFull(String companyId, String companyName, boolean legacy, SyncProgressListener listener) { return 0; }
}
