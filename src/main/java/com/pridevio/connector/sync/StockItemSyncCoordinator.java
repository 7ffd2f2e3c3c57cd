package com.pridevio.connector.sync;

public class StockItemSyncCoordinator {
    public static int syncStockItemsIncremental(String companyId, String companyName, SyncProgressListener listener) { return 0; }
    public static int syncStockItemsFull(String companyId, String companyName, SyncProgressListener listener) { return 0; }
}
