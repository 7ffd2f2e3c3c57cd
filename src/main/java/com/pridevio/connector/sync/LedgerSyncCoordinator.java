/*
 * Syncs ledgers in two modes. The incremental path reads the checkpoint, then lets
 * AlterIdWindows.fetch request windows and hand each one to upload. The full path sends one
 * request, in the legacy form when asked, and uploads everything at once. Both paths go through
 * upload, which sends the batch and saves the company id and ledger alter id in
 * AppState.syncState, so the next incremental run starts where this one stopped. Failures are
 * logged, reported to the listener, and return 0.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.master.LedgerDTO;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlTemplates;

import java.util.List;

/**
 * Syncs ledgers: incrementally by alter id, or all of them (the legacy request for old Tally versions).
 */
public class LedgerSyncCoordinator {

    public static int syncLedgersIncremental(String companyId, String companyName, SyncProgressListener listener) {
        try {
            // The saved checkpoint belongs to whichever company was synced last, so it is used
            // only when that company is this one.
            Long local = companyId.equals(AppState.syncState.getCompanyId()) ? AppState.syncState.getLastLedgerAlterId() : null;
            long last = AlterIdWindows.lastSynced(companyId, "lastLedgerAlterId", local);
            return AlterIdWindows.fetch(companyName, TallyXmlTemplates.GET_MAX_LEDGER_ALTER_ID,
                    TallyXmlTemplates.GET_LEDGERS_INCREMENTAL, last, "Syncing Ledgers", listener,
                    (xml, to) -> upload(companyId, MasterParser.parseLedgers(xml, companyId, companyName), to));
        } catch (Exception e) {
            System.err.println("[SYNC] Incremental ledger sync failed: " + e.getMessage());
            listener.onProgress("Ledger Sync Error", 0.0, "Ledger sync failed: " + e.getMessage());
            // 0 is returned even when earlier windows were already uploaded and checkpointed
            // before the failure.
            return 0;
        }
    }

    public static int syncLedgersFull(String companyId, String companyName, boolean legacy, SyncProgressListener listener) {
        try {
            listener.onProgress("Syncing Ledgers", 0.1, "Fetching all ledgers" + (legacy ? " (legacy)" : "") + "...");
            String xml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort,
                    AlterIdWindows.fill(legacy ? TallyXmlTemplates.GET_LEDGERS_XML_LEGACY : TallyXmlTemplates.GET_LEDGERS_XML, companyName, 0, 0));
            List<LedgerDTO> ledgers = legacy ? MasterParser.parseLedgersLegacy(xml, companyId, companyName)
                    : MasterParser.parseLedgers(xml, companyId, companyName);
            // The checkpoint becomes the highest alter id among the parsed ledgers, with null ids
            // counting as 0; an empty result gives 0.
            long max = ledgers.stream().mapToLong(l -> l.getAlterId() != null ? l.getAlterId() : 0).max().orElse(0);
            int count = upload(companyId, ledgers, max);
            listener.onProgress("Syncing Ledgers", 1.0, "Synced " + count + " ledgers");
            return count;
        } catch (Exception e) {
            System.err.println("[SYNC] Full ledger sync failed: " + e.getMessage());
            listener.onProgress("Ledger Sync Error", 0.0, "Ledger sync failed: " + e.getMessage());
            return 0;
        }
    }

    private static int upload(String companyId, List<LedgerDTO> ledgers, long alterId) {
        System.out.println("[SYNC] Parsed " + ledgers.size() + " ledgers. Uploading to backend...");
        // An empty batch skips the upload call but still saves the checkpoint, so an empty window
        // still advances it.
        if (!ledgers.isEmpty()) {
            ApiService.uploadLedgers(ledgers);
        }
        AppState.syncState.setCompanyId(companyId);
        AppState.syncState.setLastLedgerAlterId(alterId);
        AppState.saveState();
        return ledgers.size();
    }
}
