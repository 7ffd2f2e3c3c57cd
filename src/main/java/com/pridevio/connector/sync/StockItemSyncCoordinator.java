/*
 * Syncs stock items, built like the ledger sync but without a legacy mode. The incremental path
 * resumes from the checkpoint through AlterIdWindows.fetch, and the full path fetches everything
 * in one request. Both paths go through upload, which sends the batch and saves the company id and
 * stock item alter id in AppState.syncState. Errors are logged, reported to the listener, and
 * return 0.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.master.StockItemDTO;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlTemplates;

import java.util.List;

/**
 * Syncs stock items: incrementally by alter id, or all of them.
 */
public class StockItemSyncCoordinator {

    public static int syncStockItemsIncremental(String companyId, String companyName, SyncProgressListener listener) {
        try {
            // The local checkpoint applies only if the last synced company is this one; otherwise
            // only the backend value or 0 is used.
            Long local = companyId.equals(AppState.syncState.getCompanyId()) ? AppState.syncState.getLastStockItemAlterId() : null;
            long last = AlterIdWindows.lastSynced(companyId, "lastStockItemAlterId", local);
            return AlterIdWindows.fetch(companyName, TallyXmlTemplates.GET_MAX_STOCK_ITEM_ALTER_ID,
                    TallyXmlTemplates.GET_STOCK_ITEMS_INCREMENTAL, last, "Syncing Stock Items", listener,
                    (xml, to) -> upload(companyId, MasterParser.parseStockItems(xml, companyId, companyName), to));
        } catch (Exception e) {
            System.err.println("[SYNC] Incremental stock item sync failed: " + e.getMessage());
            listener.onProgress("Stock Item Sync Error", 0.0, "Stock item sync failed: " + e.getMessage());
            // Windows uploaded before the failure stay checkpointed, but the count returned is
            // still 0.
            return 0;
        }
    }

    public static int syncStockItemsFull(String companyId, String companyName, SyncProgressListener listener) {
        try {
            listener.onProgress("Syncing Stock Items", 0.1, "Fetching all stock items...");
            String xml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort,
                    AlterIdWindows.fill(TallyXmlTemplates.GET_STOCK_ITEMS_XML, companyName, 0, 0));
            List<StockItemDTO> stockItems = MasterParser.parseStockItems(xml, companyId, companyName);
            // The checkpoint is the highest parsed alter id, with null ids as 0 and an empty list
            // giving 0.
            long max = stockItems.stream().mapToLong(l -> l.getAlterId() != null ? l.getAlterId() : 0).max().orElse(0);
            int count = upload(companyId, stockItems, max);
            listener.onProgress("Syncing Stock Items", 1.0, "Synced " + count + " stock items");
            return count;
        } catch (Exception e) {
            System.err.println("[SYNC] Full stock item sync failed: " + e.getMessage());
            listener.onProgress("Stock Item Sync Error", 0.0, "Stock item sync failed: " + e.getMessage());
            return 0;
        }
    }

    private static int upload(String companyId, List<StockItemDTO> stockItems, long alterId) {
        System.out.println("[SYNC] Parsed " + stockItems.size() + " stock items. Uploading to backend...");
        // An empty batch skips the upload but still records the checkpoint and saves state.
        if (!stockItems.isEmpty()) {
            ApiService.uploadStockItems(stockItems);
        }
        AppState.syncState.setCompanyId(companyId);
        AppState.syncState.setLastStockItemAlterId(alterId);
        AppState.saveState();
        return stockItems.size();
    }
}
