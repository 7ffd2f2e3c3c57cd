/*
 * Runs one background sync cycle for Tally data each time performSync is called. If the weekly
 * full sync is due, it delegates to SyncManager and stops there. Otherwise it syncs either the one
 * company given at construction or every company that is both registered in the backend and open
 * in Tally. For each company it checks the license, syncs vouchers and then masters, adds the
 * results to dashboard counters in AppSession, processes writeback jobs, and syncs reports only
 * once per configured interval. Progress goes to registered listeners, and per-company report
 * timestamps are kept on this instance across cycles.
 */
package com.pridevio.connector.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.Company;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.service.WritebackService;
import com.pridevio.connector.util.AppState;

import java.util.ArrayList;
import java.util.List;

public class ContinuousSyncService {

    /**
     * Listeners are called in the order they were added, on the thread that runs the sync.
     */
    private final List<SyncProgressListener> listeners = new ArrayList<>();
    private String companyId;
    private String companyName;

    public ContinuousSyncService(String companyId, String companyName) {
        this.companyId = companyId;
        this.companyName = companyName;
    }

    /**
     * With no company id, performSync goes down the multi-company path and picks companies from
     * the backend list and from Tally on every cycle.
     */
    public ContinuousSyncService() {
        this.companyId = null;
        this.companyName = null;
    }

    public void addListener(SyncProgressListener listener) {
        this.listeners.add(listener);
    }

    /**
     * One writeback service instance is shared by every company this object syncs.
     */
    private final WritebackService writebackService = new WritebackService();
    private int reportIntervalHours = 6; // Configurable (default 6)
    /**
     * Keyed by company id and kept only in memory, so a new instance syncs reports for every
     * company on its first cycle.
     */
    private final java.util.Map<String, Long> lastReportSyncTimes = new java.util.HashMap<>(); // per company

    /**
     * No range check is done; zero or a negative value makes the elapsed-time test pass on every
     * cycle, so reports sync each time.
     */
    public void setReportIntervalHours(int hours) {
        this.reportIntervalHours = hours;
    }

    /**
     * Executes background sync for the company.
     */
    public void performSync() {
        // Locking on this makes overlapping performSync calls run one after another, which also
        // covers lastReportSyncTimes because only code under this lock reads or writes it.
        synchronized (this) {
            // Check for Weekly Full Sync Schedule
            long currentTime = System.currentTimeMillis();
            Long nextFullSyncTime = AppState.syncState.getNextWeeklyFullSyncMillis();
            // A missing schedule is turned into 0 so that the initialization branch below handles
            // both the null and the unset case.
            if (nextFullSyncTime == null) nextFullSyncTime = 0L;

            // Get selected sync day name for logging
            String anchorDay = AppState.syncState.getSyncAnchorDay();
            // The anchor day is used only in the log message; the schedule itself comes from
            // SyncManager.
            if (anchorDay == null || anchorDay.isEmpty()) anchorDay = "MONDAY";

            // Initialize schedule if not set
            if (nextFullSyncTime == 0) {
                // After this call the value is read again, so the due check below compares against
                // the newly computed time and not the 0 placeholder.
                SyncManager.updateNextWeeklySyncTime();
                System.out.println("[SYNC] Initialized next weekly full sync for: " + anchorDay);
                // Re-fetch after update
                nextFullSyncTime = AppState.syncState.getNextWeeklyFullSyncMillis();
            }

            if (currentTime >= nextFullSyncTime) {
                System.out.println("[SYNC] Weekly Full Sync is due! Triggering full sync...");
                // The next weekly time is moved forward before the full sync starts, and the
                // return means this cycle runs no incremental sync.
                SyncManager.updateNextWeeklySyncTime(); // Reset for next week
                // Call full sync synchronously (synchronized)
                SyncManager.syncFullSynchronous();
                return; // Skip default incremental sync for this cycle
            }

            // Proceed with standard incremental sync
            if (this.companyId != null && !this.companyId.isEmpty()) {
                System.out.println("[SYNC] ContinuousSyncService.performSync() called for " + this.companyName);
                // No Tally product name is known in single-company mode, so null is passed through
                // to the writeback step.
                syncSingleCompany(this.companyId, this.companyName, null);
            } else {
                System.out.println("[SYNC] ContinuousSyncService.performSync() called for ALL AVAILABLE companies");
                syncAllAvailableCompanies();
            }
        }
    }

    private void syncAllAvailableCompanies() {
        try {
            // Get registered companies (GUIDs) from backend
            JsonNode addedCompanies = ApiService.getAddedCompanies();
            // A null, non-array or empty backend reply ends the cycle without contacting Tally.
            if (addedCompanies == null || !addedCompanies.isArray() || addedCompanies.isEmpty()) {
                System.out.println("[SYNC] No registered companies found in backend. Skipping sync.");
                return;
            }

            // Get currently open companies from Tally
            String ip = AppState.tallyIp;
            int port = AppState.tallyPort;
            
            String openCompaniesXml = TallyService.getCompanies(ip, port);
            List<Company> openCompanies = com.pridevio.connector.util.TallyXmlParser.parseCompanies(openCompaniesXml);

            if (openCompanies.isEmpty()) {
                System.out.println("[SYNC] No open companies found in Tally. Skipping sync.");
                return;
            }

            // Intersect: Sync only companies that are BOTH registered AND open
            int processedCount = 0;
            // For each open Tally company, the registered list is scanned for a matching GUID
            // compared case-insensitively; only companies that match are synced, in Tally's order.
            for (Company openCompany : openCompanies) {
                boolean isRegistered = false;
                for (JsonNode registeredCompany : addedCompanies) {
                    String regGuid = registeredCompany.path("guid").asText();
                    if (regGuid.equalsIgnoreCase(openCompany.getGuid())) {
                        isRegistered = true;
                        break;
                    }
                }

                if (isRegistered) {
                    System.out.println("[SYNC] Starting multi-sync for: " + openCompany.getName());
                    try {
                        // Run the incremental single company sync
                        syncSingleCompany(openCompany.getGuid(), openCompany.getName(), openCompany.getTallyProductName());
                        // syncSingleCompany reports its own failures to listeners and returns
                        // normally, so this count includes companies whose sync ended in an error.
                        processedCount++;
                    } catch (Exception e) {
                        System.err.println("[SYNC] Failed to sync company " + openCompany.getName() + ": " + e.getMessage());
                        // Continue to next company
                    }
                }
            }

            System.out.println("[SYNC] Multi-sync completed. Processed " + processedCount + " companies.");

        } catch (Exception e) {
            System.err.println("[SYNC] Error during multi-company sync: " + e.getMessage());
            notifyListeners("Sync Error", 0, "Multi-sync failed: " + e.getMessage());
        }
    }

    /**
     * The steps run in a fixed order: license check, vouchers, masters, session counters,
     * writeback, reports. A license failure returns before any data is synced, and any other
     * exception ends the run with a Sync Error at progress 0.
     */
    private void syncSingleCompany(String companyId, String companyName, String tallyProduct) {
        try {
            notifyListeners("Sync Initiated", 0.05, "[" + companyName + "] Starting background sync...");

            // License Check & Validation
            try {
                String ip = AppState.tallyIp;
                int port = AppState.tallyPort;
                
                // Lazy Validation: Check saved date/serial first
                String savedSerial = null;
                String savedExpiry = null;
                // If the config cannot be fetched, only a warning is printed; the saved serial and
                // expiry stay null and the checks that need them are skipped.
                try {
                    com.fasterxml.jackson.databind.JsonNode config = com.pridevio.connector.service.ApiService.fetchTallyConfig();
                    if (config != null) {
                        if (config.has("licenseSerialNumber") && !config.get("licenseSerialNumber").isNull()) {
                            savedSerial = config.get("licenseSerialNumber").asText();
                        }
                        if (config.has("licenseExpiryDate") && !config.get("licenseExpiryDate").isNull()) {
                            savedExpiry = config.get("licenseExpiryDate").asText();
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[SYNC] Warning: Could not fetch config for validation: " + e.getMessage());
                }

                // Validate expiry date if found
                if (savedExpiry != null && !savedExpiry.isBlank()) {
                    try {
                        java.time.LocalDate expiryDate = java.time.LocalDate.parse(savedExpiry);
                        if (java.time.LocalDate.now().isAfter(expiryDate)) {
                             throw new RuntimeException("Your Tally license has expired on " + savedExpiry + ". Please renew your Tally license to continue syncing.");
                        }
                    } catch (java.time.format.DateTimeParseException e) {
                        // Ignore parse errors in lazy mode
                    }
                }
                
                // Fetch current license data from Tally
                String licenseXml = TallyService.getLicenseInfo(ip, port);
                java.util.Map<String, String> currentLicense = com.pridevio.connector.util.TallyXmlParser.parseLicenseInfo(licenseXml);
                String currentSerial = currentLicense.get("serialNumber");
                boolean currentIsValid = currentSerial != null && !currentSerial.isBlank();

                // Compare Serial Numbers if both are present
                if (savedSerial != null && !savedSerial.isBlank() && currentIsValid) {
                    if (!savedSerial.trim().equals(currentSerial.trim())) {
                         throw new RuntimeException("License Mismatch! Registered Serial: " + savedSerial + 
                                                 ", Current Tally Serial: " + currentSerial + 
                                                 ". Please connect to the correct Tally instance.");
                    }
                    System.out.println("[SYNC] License validation passed.");
                }

            } catch (Exception e) {
                System.err.println("[SYNC] [" + companyName + "] Background sync aborted: License validation failed: " + e.getMessage());
                notifyListeners("Sync Error", 0, "[" + companyName + "] License validation failed: " + e.getMessage());
                return;
            }

            // Incremental Voucher Sync
            notifyListeners("Syncing Vouchers", 0.4, "[" + companyName + "] Fetching incremental vouchers...");
            // Voucher progress is mapped onto 0.4 to 0.7: a sub-progress of 0.5 is reported as 0.4
            // + 0.5 × 0.3 = 0.55. The returned map holds a count per voucher type plus a TOTAL
            // entry.
            java.util.Map<String, Integer> voucherCounts = VoucherSyncCoordinator.syncVouchersIncremental(companyId, companyName, false, new SyncProgressListener() {
                @Override
                public void onProgress(String task, double progress, String message) {
                    notifyListeners(task, 0.4 + (progress * 0.3), "[" + companyName + "] " + message);
                }
            });
            int voucherCount = voucherCounts.getOrDefault("TOTAL", 0);

            // Master Sync (incremental)
            // Do NOT force refresh here.
            notifyListeners("Syncing Masters", 0.1, "[" + companyName + "] Fetching master records...");
            // Master progress is mapped onto 0.1 to 0.3, so a sub-progress of 1.0 is reported as
            // 0.3, which is below the 0.7 reached by the voucher step just before.
            MasterSyncCoordinator.syncAllMasters(companyId, companyName, false, new SyncProgressListener() {
                @Override
                public void onProgress(String task, double progress, String message) {
                    notifyListeners(task, 0.1 + (progress * 0.2), "[" + companyName + "] " + message);
                }
            });

            // Update Session Stats so Dashboard KPIs reflect background sync
            try {
                // Update Voucher Types List (Union of old and new)
                java.util.Set<String> typeList = new java.util.HashSet<>();
                String existingList = AppSession.getString("statsVouchersTypesList");
                if (existingList != null && !existingList.isEmpty()) {
                    typeList.addAll(java.util.Arrays.asList(existingList.split(",")));
                }
                
                // Add new stats from this sync cycle
                for (java.util.Map.Entry<String, Integer> entry : voucherCounts.entrySet()) {
                    if ("TOTAL".equals(entry.getKey())) continue;
                    
                    String type = entry.getKey();
                    int batchCount = entry.getValue();
                    
                    // Update count for this type (Accumulate)
                    String key = "statsVouchersType_" + type;
                    String curVal = AppSession.getString(key);
                    // A stored value that is not a number throws here, and the catch below skips
                    // the rest of the counter update; counters already written for earlier types
                    // keep their new values.
                    int currentTypeTotal = (curVal != null && !curVal.isEmpty()) ? Integer.parseInt(curVal) : 0;
                    
                    // Counts build up across cycles: a stored 12 plus a batch of 3 is saved as 15.
                    AppSession.set(key, String.valueOf(currentTypeTotal + batchCount));
                    typeList.add(type);
                }
                
                // Save updated list
                AppSession.set("statsVouchersTypesList", String.join(",", typeList));

                // Update Total Vouchers (Accumulate)
                String curTotalVal = AppSession.getString("statsVouchers");
                int totalVouchers = (curTotalVal != null && !curTotalVal.isEmpty()) ? Integer.parseInt(curTotalVal) : 0;
                // The running total is increased by the TOTAL entry from the voucher sync, not by
                // the sum of the per-type entries.
                AppSession.set("statsVouchers", String.valueOf(totalVouchers + voucherCount));
                
            } catch (Exception e) {
                System.err.println("[SYNC] Failed to update session stats for " + companyName + ": " + e.getMessage());
            }

            System.out.println("[SYNC] [" + companyName + "] Vouchers synced successfully. Count: " + voucherCount);

            // Writeback Sync (Add/Alter)
            notifyListeners("Writeback Sync", 0.7, "[" + companyName + "] Processing pending writebacks...");
            String tenantId = AppSession.getString("tenantId");
            // The tenant id is read from the session on each run, so a value cleared at logout is
            // seen by the next cycle.
            writebackService.processPendingJobs(tenantId, companyId, companyName, AppState.tallyIp, AppState.tallyPort, tallyProduct);

            // Reports Sync (Configured Interval)
            long currentTime = System.currentTimeMillis();
            long lastReportSyncTime = lastReportSyncTimes.getOrDefault(companyId, 0L);
            // With the default of 6 hours the interval is 6 × 3,600,000 = 21,600,000 ms.
            long reportIntervalMillis = reportIntervalHours * 60 * 60 * 1000L;

            // If it's the first run (0) or interval passed, DOES NOT wait.
            if (lastReportSyncTime == 0 || (currentTime - lastReportSyncTime) >= reportIntervalMillis) {
                notifyListeners("Reports Sync", 0.9, "[" + companyName + "] Syncing reports...");
                ReportSyncCoordinator.syncReports(companyId, companyName, new SyncProgressListener() {
                    @Override
                    public void onProgress(String task, double progress, String message) {
                        notifyListeners(task, 0.9 + (progress * 0.1), "[" + companyName + "] " + message);
                    }
                });
                // The timestamp is taken after the reports finish, so the interval is counted from
                // completion. If syncReports throws, this line is skipped and the next cycle tries
                // again.
                lastReportSyncTimes.put(companyId, System.currentTimeMillis());
            } else {
                // For example, with a 6-hour interval and the last report sync 2 hours ago,
                // (21,600,000 − 7,200,000) / 60,000 gives 240 minutes.
                long minsLeft = (reportIntervalMillis - (currentTime - lastReportSyncTime)) / 60000;
                System.out.println("[SYNC] [" + companyName + "] Skipping Reports Sync. Next run in ~" + minsLeft + " mins.");
            }

            notifyListeners("Sync Completed", 1.0, "[" + companyName + "] Background sync finished.");

        } catch (Exception e) {
            System.err.println("[SYNC] Error during background sync for " + companyName + ": " + e.getMessage());
            e.printStackTrace();
            notifyListeners("Sync Error", 0, "[" + companyName + "] Background sync failed: " + e.getMessage());
        }
    }

    /**
     * Listeners run one after another, and the sync waits until each returns.
     */
    private void notifyListeners(String task, double progress, String msg) {
        for (SyncProgressListener l : listeners) {
            l.onProgress(task, progress, msg);
        }
    }
}
