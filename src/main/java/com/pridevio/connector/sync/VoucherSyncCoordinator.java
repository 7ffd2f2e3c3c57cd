/*
 * Syncs vouchers by alter id. syncVouchersIncremental looks up the company in Tally's company list
 * to pick the request variant and start date, then runs AlterIdWindows.fetch. Each window's
 * handler uploads the parsed vouchers, counts them by type into a shared map, and saves the
 * voucher checkpoints. reconcileVouchers works separately: it sends the GUIDs Tally holds in a
 * date range to the backend.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.voucher.VoucherDTO;
import com.pridevio.connector.model.Company;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;
import com.pridevio.connector.util.TallyXmlTemplates;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs vouchers by alter id (all of them on a full sync) and reconciles deleted ones.
 */
public class VoucherSyncCoordinator {

    /** Counts of synced vouchers per voucher type, plus "TOTAL". */
    public static Map<String, Integer> syncVouchersIncremental(String companyId, String companyName, boolean isFullSync,
            SyncProgressListener listener) {
        Map<String, Integer> counts = new HashMap<>();
        try {
            Company company = null;
            // The company is matched by GUID, ignoring case. When none matches it stays null,
            // which gives the non-legacy template and the default start date.
            for (Company c : TallyXmlParser.parseCompanies(TallyService.getCompanies(AppState.tallyIp, AppState.tallyPort))) {
                if (companyId.equalsIgnoreCase(c.getGuid())) company = c;
            }
            boolean legacy = AlterIdWindows.isLegacy(company);
            String booksFrom = company != null ? company.getBooksFrom() : null;
            // The dates are filled in here, before fetch fills the company name and alter ids. The
            // start is the company's books-from date if it is exactly eight digits, else 20000401;
            // the end is 20990331.
            String template = (legacy ? TallyXmlTemplates.GET_VOUCHERS_INCREMENTAL_LEGACY : TallyXmlTemplates.GET_VOUCHERS_INCREMENTAL)
                    .replace("##FROM_DATE##", booksFrom != null && booksFrom.matches("\\d{8}") ? booksFrom : "20000401")
                    .replace("##TO_DATE##", "20990331");
            // A full sync starts from 0 and ignores all checkpoints. Otherwise a numeric backend
            // value wins over the local per-company one.
            long last = isFullSync ? 0
                    : AlterIdWindows.lastSynced(companyId, "lastAlterId", AppState.syncState.getCompanyVoucherAlterIds().get(companyId));
            listener.onProgress("Syncing Vouchers", 0.0, "Fetching vouchers after alter id " + last + "...");
            AlterIdWindows.fetch(companyName, TallyXmlTemplates.GET_MAX_VOUCHER_ALTER_ID, template, last, "Syncing Vouchers", listener,
                    (xml, to) -> {
                        List<VoucherDTO> vouchers = MasterParser.parseVouchers(xml, companyId, legacy);
                        if (!vouchers.isEmpty()) {
                            ApiService.uploadVouchersJson(vouchers);
                        }
                        for (VoucherDTO v : vouchers) {
                            String type = v.getVoucherType();
                            // Null or blank types count as "Unknown"; two Sales and one Payment
                            // give Sales=2, Payment=1.
                            counts.merge(type == null || type.isBlank() ? "Unknown" : type, 1, Integer::sum);
                        }
                        // Both the per-company and the single last-voucher checkpoints move to the
                        // window's end. State is saved after each window, so a later failure keeps
                        // earlier progress.
                        AppState.syncState.getCompanyVoucherAlterIds().put(companyId, to);
                        AppState.syncState.setLastVoucherAlterId(to);
                        AppState.syncState.setLastVoucherSyncTime(LocalDateTime.now().toString());
                        AppState.saveState();
                        return vouchers.size();
                    });
        } catch (Exception e) {
            System.err.println("[SYNC] Voucher sync failed: " + e.getMessage());
            listener.onProgress("Voucher Sync Error", 0.0, "Voucher sync failed: " + e.getMessage());
        }
        // TOTAL is added even after a failure and sums whatever windows finished, so Sales=2,
        // Payment=1 gives TOTAL=3. The count returned by fetch is not used.
        counts.put("TOTAL", counts.values().stream().mapToInt(Integer::intValue).sum());
        System.out.println("[SYNC] Vouchers synced: " + counts);
        return counts;
    }

    /** Sends the GUIDs of the vouchers Tally holds between the dates, so the backend drops the others. */
    public static void reconcileVouchers(String companyId, String companyName, String fromDate, String toDate) {
        try {
            String xml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort, TallyXmlTemplates.GET_ALL_VOUCHER_GUIDS
                    .replace("##COMPANY_NAME##", AlterIdWindows.escapeXml(companyName))
                    .replace("##FROM_DATE##", fromDate).replace("##TO_DATE##", toDate));
            List<String> guids = TallyXmlParser.parseGuids(xml);
            // A null list skips the call, but an empty list is still sent. The dates are passed
            // through unchanged, and failures are only logged.
            if (guids != null) {
                System.out.println("[RECONCILE] Sending " + guids.size() + " voucher GUIDs (" + fromDate + " - " + toDate + ")");
                ApiService.reconcileVouchers(companyId, guids, fromDate, toDate);
            }
        } catch (Exception e) {
            System.err.println("[RECONCILE] Voucher reconciliation failed: " + e.getMessage());
        }
    }
}
