/*
 * Shared helpers for the sync coordinators. lastSynced picks the starting alter id. fetch asks
 * Tally for the current maximum, then requests the range in windows and passes each response to
 * the caller's Handler. fill and escapeXml substitute the request templates' placeholders. The
 * Handler parses, uploads and saves its own checkpoint, which is why it receives each window's end
 * id. isLegacy decides which request variants the voucher sync uses.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.model.Company;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incremental fetching by Tally alter id: from the highest alter id already synced up to Tally's
 * current maximum, in windows of {@link #WINDOW} alter ids.
 */
final class AlterIdWindows {
    static final long WINDOW = 1000;
    /**
     * Matches ALTERID or MAXALTERID opening tags, with any attributes, followed by digits; every
     * match is read and the largest wins.
     */
    private static final Pattern ALTER_ID = Pattern.compile("<(?:MAX)?ALTERID[^>]*>\\s*(\\d+)");

    interface Handler {
        /** Handles one window's answer; returns how many records it synced. */
        int handle(String xml, long endAlterId) throws Exception;
    }

    private AlterIdWindows() {
    }

    /** The backend's highest synced alter id under {@code key}; the local value when the backend gives none. */
    static long lastSynced(String companyId, String key, Long local) {
        Object remote = ApiService.getSyncState(companyId).get(key);
        // A remote value of any Number type wins, even 0. A missing or non-numeric value falls
        // back to local, then to 0.
        return remote instanceof Number ? ((Number) remote).longValue() : (local != null ? local : 0L);
    }

    static int fetch(String companyName, String maxTemplate, String template, long last, String task,
            SyncProgressListener listener, Handler handler) throws Exception {
        // The maximum query is filled with last for both ids. Its answer is scanned for the
        // highest alter id, and the result never goes below last.
        String maxXml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort, fill(maxTemplate, companyName, last, last));
        long max = last;
        Matcher m = ALTER_ID.matcher(maxXml);
        while (m.find()) {
            max = Math.max(max, Long.parseLong(m.group(1)));
        }
        System.out.println("[SYNC] " + task + ": alter ids " + last + " -> " + max);
        if (max <= last) {
            listener.onProgress(task, 1.0, "Up to date (alter id " + last + ")");
            return 0;
        }
        int total = 0;
        // With last 2500 and max 4700, the from/to pairs are 2500/3500, 3500/4500 and 4500/4700,
        // and progress goes 1000/2200 ≈ 0.45, then 0.91, then 1.0. An exception from a request or
        // from the handler stops the loop and propagates. Windows already handled keep whatever
        // the handler saved.
        for (long from = last; from < max; from += WINDOW) {
            long to = Math.min(from + WINDOW, max);
            String xml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort, fill(template, companyName, from, to));
            total += handler.handle(xml, to);
            listener.onProgress(task, (double) (to - last) / (max - last),
                    "Synced alter ids " + (from + 1) + "-" + to + " (" + total + " records)");
        }
        return total;
    }

    static String fill(String template, String companyName, long from, long to) {
        return template.replace("##COMPANY_NAME##", escapeXml(companyName))
                .replace("##LAST_AlterID##", String.valueOf(from))
                .replace("##END_AlterID##", String.valueOf(to));
    }

    static String escapeXml(String value) {
        // & is replaced first, so the entities added by the later replacements aren't escaped
        // again. Null becomes "".
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The Tally versions that MasterSyncCoordinator treats as not supporting alter ids. */
    static boolean isLegacy(Company company) {
        // A null company or product name, or a product name containing "prime" in any case, is
        // never legacy.
        if (company == null || company.getTallyProductName() == null
                || company.getTallyProductName().toLowerCase().contains("prime")) {
            return false;
        }
        String v = company.getTallyProductVersion();
        try {
            // A plain number is compared numerically, so "4.9" and "4.93" are legacy and "5.0" is
            // not. A null or empty version is not legacy.
            return v != null && !v.isEmpty() && Double.parseDouble(v) <= 4.93;
        } catch (NumberFormatException e) {
            // A version that doesn't parse, such as "4.9.1", falls back to a substring check for
            // 4.9, 4.8 or 4.7.
            return v.contains("4.9") || v.contains("4.8") || v.contains("4.7");
        }
    }
}
