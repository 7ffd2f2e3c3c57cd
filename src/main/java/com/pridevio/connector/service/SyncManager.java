/*
 * Runs and reports data syncs between the local accounting instance reached through TallyService
 * and the backend reached through ApiService, using only static state that every caller shares. A
 * manual request from syncNow sets the volatile isSyncing flag and hands off to
 * performSyncInternal on a new thread. That method checks the subscription, the configuration and
 * the license, picks the registered companies that are open, and runs the chosen phases for each
 * one through syncSingleCompanyNow and the coordinator classes. Every progress step goes through
 * notifyListeners, which keeps bounded log and error histories, counts errors in the session, and
 * delivers SyncStatusInfo to the registered consumers on the JavaFX thread. A run that requests
 * every type then starts a scheduled auto-sync, while a daemon monitor polls every 5 seconds for a
 * change of active company.
 */
package com.pridevio.connector.service;

import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.Company;
import com.pridevio.connector.model.SyncStatusInfo;
import com.pridevio.connector.sync.ContinuousSyncService;
import com.pridevio.connector.sync.MasterSyncCoordinator;
import com.pridevio.connector.sync.ReportSyncCoordinator;
import com.pridevio.connector.sync.SyncProgressListener;
import com.pridevio.connector.sync.SyncScheduler;
import com.pridevio.connector.sync.VoucherSyncCoordinator;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Every member is static, so all callers share one busy flag, one listener list, one pair of
 * histories and at most one scheduler and one monitor; cleanup is the only method that resets
 * them.
 */
public class SyncManager {

    /**
     * Chooses which phases syncSingleCompanyNow runs. The public shortcuts pass either a single
     * constant or EnumSet.allOf, and only the all-types case makes performSyncInternal start
     * auto-sync.
     */
    public enum SyncType {
        MASTERS_VOUCHERS,
        WRITEBACKS,
        REPORTS
    }

    /**
     * Volatile so that a value written on a caller, worker or scheduler thread is seen by the
     * others. syncNow sets it, scheduler ticks set and clear it, and performSyncInternal clears it
     * in its finally block.
     */
    private static volatile boolean isSyncing = false;
    /**
     * Keeps startMonitoring from scheduling a second polling task. Only cleanup sets it back to
     * false.
     */
    private static volatile boolean isMonitoring = false;

    /**
     * A copy-on-write list lets the JavaFX-thread loop in notifyListeners iterate a snapshot while
     * other threads register or unregister, with no ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Consumer<SyncStatusInfo>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Plain list guarded by synchronizing on itself. notifyListeners caps it at 1000 lines, oldest
     * first.
     */
    private static final List<String> logHistory = new ArrayList<>();
    /**
     * Same locking as logHistory, capped at 100 lines. It holds only the lines that
     * notifyListeners classifies as errors.
     */
    private static final List<String> errorHistory = new ArrayList<>();

    /**
     * Built together with continuousSyncService in startAutoSync. cleanup stops it and sets it to
     * null.
     */
    private static SyncScheduler syncScheduler;
    /**
     * Its null state is the test startAutoSync uses to decide whether auto-sync still has to be
     * set up.
     */
    private static ContinuousSyncService continuousSyncService;
    /**
     * Handle to the 5-second polling task, kept so that cleanup can cancel it.
     */
    private static ScheduledFuture<?> monitorFuture;
    /**
     * A single daemon thread, so polling never keeps the JVM alive and two checks never run at the
     * same time.
     */
    private static final ScheduledExecutorService monitorScheduler = Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("Tally-Status-Monitor");
                return t;
            });

    /**
     * Sets up background sync once. While continuousSyncService is non-null, later calls only log,
     * so the guid and name count only on the first call after startup or after cleanup.
     */
    public static void startAutoSync(String originalGuid, String originalName) {
        if (originalName != null) {
            System.out.println("[FLOW] Attempting to start Auto-Sync for " + originalName);
        } else {
            System.out.println("[FLOW] Attempting to start Global Auto-Sync");
        }

        if (continuousSyncService == null) {
            System.out.println("[FLOW] Initializing ContinuousSyncService...");
            // A null guid selects the no-argument service constructor; performSyncInternal always
            // calls with nulls.
            if (originalGuid == null) {
                continuousSyncService = new ContinuousSyncService();
            } else {
                continuousSyncService = new ContinuousSyncService(originalGuid, originalName);
            }

            // Bridge the listener to notify the dashboard
            continuousSyncService.addListener((task, progress, msg) -> {
                // Service progress is always forwarded with running=true. The closing message with
                // running=false comes from the scheduler task below.
                notifyListeners(task, progress, msg, true);
            });

            // Each tick uses the same isSyncing flag as manual syncs. A tick that falls during a
            // manual sync is skipped, not queued, and syncNow refuses a manual request while a
            // tick runs.
            syncScheduler = new SyncScheduler(() -> {
                if (isSyncing) {
                    System.out.println("[FLOW] Auto-Sync skipped: A sync is already in progress.");
                    return;
                }
                isSyncing = true;
                try {
                    notifyListeners("Auto Sync Initiated", 0, "Starting background sync sequence...", true);
                    continuousSyncService.performSync();
                } finally {
                    isSyncing = false;
                    notifyListeners("Auto Sync Complete", 1.0, "Background auto-sync completed.", false);
                }
            });

            // The saved interval is in seconds. The report interval starts at 6 hours and changes
            // only if the backend is asked below.
            int interval = AppState.syncState.getDefaultSyncIntervalSeconds();
            int reportIntervalHours = 6;

            // The backend is asked only when the saved interval is under 1800 s. With a saved
            // interval of 1800 or more, the report interval therefore stays at 6 hours.
            if (interval < 1800) {
                System.out.println(
                        "[FLOW] Interval is less than 30m (" + interval + "s). Attempting to fetch from backend...");
                try {
                    com.fasterxml.jackson.databind.JsonNode syncConfig = ApiService.fetchSyncConfig();

                    if (syncConfig != null) {
                        if (syncConfig.has("syncIntervalMinutes")) {
                            // Jackson's asInt gives 0 for a value it cannot convert, and the
                            // positive check then ignores it.
                            int minutes = syncConfig.get("syncIntervalMinutes").asInt();
                            if (minutes > 0) {
                                minutes = Math.max(1, minutes);
                                // Minutes become seconds and are saved even when still below the
                                // floor. For example, 10 minutes saves 600, which is raised to
                                // 1800 only for scheduling, so the next setup asks the backend
                                // again; 45 minutes gives 2700.
                                interval = minutes * 60;
                                AppState.syncState.setDefaultSyncIntervalSeconds(interval);
                                AppState.saveState();
                                System.out.println("[FLOW] Fallback fetch successful. Updated Interval: " + interval
                                        + "s");
                            }
                        }
                        if (syncConfig.has("profitLossSyncHours")) {
                            int hours = syncConfig.get("profitLossSyncHours").asInt();
                            if (hours > 0) {
                                // Report hours have a floor of 6: a backend value of 3 becomes 6,
                                // 12 stays 12, and zero or a negative value keeps the default.
                                reportIntervalHours = Math.max(6, hours);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If the fetch fails, the saved interval and the default report hours are
                    // kept, and the 1800-second floor below still applies.
                    System.err.println("[FLOW] Fallback fetch failed: " + e.getMessage());
                }
            }

            // Minimum safety of 30 minutes (1800 seconds)
            if (interval < 1800)
                interval = 1800;

            // The report interval is handed to the service before the scheduler starts with the
            // final interval in seconds.
            continuousSyncService.setReportIntervalHours(reportIntervalHours);
            syncScheduler.start(interval);
            System.out.println("[FLOW] Auto-sync scheduled every " + interval + " seconds.");
        } else {
            System.out.println("[FLOW] Auto-Sync already running.");
        }
    }

    /**
     * The first check runs at once (delay 0) and then every 5 seconds. syncNow calls this on every
     * request, and the flag turns repeat calls into no-ops until cleanup.
     */
    public static void startMonitoring() {
        if (isMonitoring)
            return;
        isMonitoring = true;
        monitorFuture = monitorScheduler.scheduleAtFixedRate(SyncManager::checkActiveCompany, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Any exception is swallowed because an exception escaping a scheduleAtFixedRate task stops
     * all later runs. A null or empty name, for example when the instance cannot be reached,
     * leaves the session as it was.
     */
    private static void checkActiveCompany() {
        try {
            String currentActive = TallyService.getActiveCompanyName(
                    AppState.tallyIp, AppState.tallyPort);
            if (currentActive != null && !currentActive.isEmpty()) {
                // We store the actual connected name in AppSession
                String savedActive = AppSession.getString("connectedCompanyName");
                // The comparison ignores case. A null saved name counts as a change, so the first
                // successful poll with no stored name records the name and emits a status message.
                if (!currentActive.equalsIgnoreCase(savedActive)) {
                    System.out
                            .println("[FLOW] Active company change detected: " + savedActive + " -> " + currentActive);
                    AppSession.set("connectedCompanyName", currentActive);
                    notifyListeners("Status", 1.0, "Company changed to: " + currentActive, false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Listeners run on the JavaFX application thread, and an exception in one is logged without
     * stopping the rest. Registering the same consumer twice delivers each update twice.
     */
    public static void registerListener(Consumer<SyncStatusInfo> listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence matched by equals, so a lambda can only be removed with the same
     * reference that was registered.
     */
    public static void unregisterListener(Consumer<SyncStatusInfo> listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners(String task, double progress, String msg, boolean running) {
        // A null message becomes empty so that the concatenation and the lowercase checks below
        // work.
        if (msg == null)
            msg = "";

        // Callers do not flag errors; matching words decide. A task or message containing "error"
        // or "failed" in any case counts, so "Partial Success" with "Synchronized 2 companies. 1
        // failed." is counted as an error.
        boolean isError = false;

        // Add to history
        String timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        // Lines look like "[14:05:09] [Verifying] Identifying companies to sync..." with a
        // trailing newline, and carry a time of day only, no date.
        String logLine = "[" + timestamp + "] [" + task + "] " + msg + "\n";

        synchronized (logHistory) {
            logHistory.add(logLine);
            // Each call adds one line, and removing index 0 drops the oldest, so the list never
            // grows past 1000.
            if (logHistory.size() > 1000)
                logHistory.remove(0); // Keep last 1000 lines
        }

        // Treat messages mentioning errors or failures as errors
        if (task.toLowerCase().contains("error") || task.toLowerCase().contains("failed") ||
                msg.toLowerCase().contains("failed") || msg.toLowerCase().contains("error")) {
            isError = true;

            synchronized (errorHistory) {
                // The same line goes to both histories. Errors are capped separately at 100, so
                // they outlive their entries in the larger log.
                errorHistory.add(logLine);
                if (errorHistory.size() > 100)
                    errorHistory.remove(0);
            }

            // Increment error count
            synchronized (SyncManager.class) {
                // The read, add and write of statsErrors happen under the class lock, so two
                // notifications on different threads cannot both read the same count and lose an
                // increment.
                int currentErrors = getIntFromSession("statsErrors");
                AppSession.set("statsErrors", String.valueOf(currentErrors + 1));
            }
        }

        // The status object is built on the calling thread and handed to the JavaFX thread, where
        // listeners may touch UI controls.
        SyncStatusInfo info = new SyncStatusInfo(task, progress, msg, running, isError);
        Platform.runLater(() -> {
            // The copy-on-write list is iterated as it stood when the loop began, so a listener
            // added during delivery first receives the next update.
            for (Consumer<SyncStatusInfo> listener : listeners) {
                try {
                    listener.accept(info);
                } catch (Exception e) {
                    System.err.println("[SyncManager] Listener failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns a copy taken under the lock, oldest line first, so callers can iterate while new
     * lines arrive.
     */
    public static List<String> getLogHistory() {
        synchronized (logHistory) {
            return new ArrayList<>(logHistory);
        }
    }

    /**
     * Clears only the in-memory lines; the error history and the statsErrors session counter stay
     * as they are.
     */
    public static void clearLogHistory() {
        synchronized (logHistory) {
            logHistory.clear();
        }
    }

    /**
     * Returns a copy with the newest error first, the reverse of getLogHistory's order.
     */
    public static List<String> getErrorHistory() {
        synchronized (errorHistory) {
            List<String> reversed = new ArrayList<>(errorHistory);
            Collections.reverse(reversed);
            return reversed;
        }
    }

    /**
     * Clears the lines only; the statsErrors count in the session is kept.
     */
    public static void clearErrorHistory() {
        synchronized (errorHistory) {
            errorHistory.clear();
        }
    }

    /**
     * Stops the scheduler, cancels the monitor poll and resets both flags. The next
     * startMonitoring then schedules a new poll on the same executor, and the next syncNow is
     * accepted.
     */
    public static void cleanup() {
        if (syncScheduler != null) {
            syncScheduler.stop();
            syncScheduler = null;
        }
        if (monitorFuture != null) {
            // Passing true interrupts a poll that is in progress.
            monitorFuture.cancel(true);
            monitorFuture = null;
        }
        if (continuousSyncService != null) {
            // Dropping this reference lets the next startAutoSync create a new service and
            // scheduler and read the interval again.
            continuousSyncService = null;
        }
        isMonitoring = false;
        isSyncing = false; // Reset busy flag
    }

    /**
     * Reflects the shared flag set by syncNow and by scheduler ticks.
     */
    public static boolean isSyncRunning() {
        return isSyncing;
    }

    /**
     * Runs on a new background thread. onComplete runs on that same thread both on success and
     * after any failure, so a caller that updates UI must hand off to the JavaFX thread itself.
     */
    public static void fetchInitialDashboardData(Runnable onComplete) {
        new Thread(() -> {
            try {
                // Fetch latest config (host/port)
                com.fasterxml.jackson.databind.JsonNode config = ApiService.fetchTallyConfig();
                // Host and port are replaced only when the backend config has both. Otherwise the
                // earlier AppState values are used for every request below.
                if (config != null && config.has("host") && config.has("port")) {
                    AppState.tallyIp = config.get("host").asText();
                    AppState.tallyPort = config.get("port").asInt();
                }

                // Fetch and Parse License Info from LOCAL Tally directly
                String licenseXml = TallyService.getLicenseInfo(AppState.tallyIp, AppState.tallyPort);
                Map<String, String> licenseInfo = TallyXmlParser.parseLicenseInfo(licenseXml);

                // Missing license fields are stored as "N/A" instead of leaving the previous
                // values in the session.
                AppSession.set("licenseSerial", licenseInfo.getOrDefault("serialNumber", "N/A"));
                AppSession.set("licenseExpiry", licenseInfo.getOrDefault("expiryDate", "N/A"));
                AppSession.set("licenseEmail", licenseInfo.getOrDefault("adminEmail", "N/A"));

                // Fetch currently open companies for GUID and Name
                String activeCompanyXml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort,
                        """
                                    <ENVELOPE>
                            <HEADER>
                                <VERSION>1</VERSION>
                                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                                <TYPE>COLLECTION</TYPE>
                                <ID>CompanyCollection</ID>
                            </HEADER>
                            <BODY>
                                <DESC>
                                    <STATICVARIABLES>
                                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                    </STATICVARIABLES>
                                    <TDL>
                                        <TDLMESSAGE>
                                            <COLLECTION NAME="CompanyCollection">
                                                <TYPE>Company</TYPE>
                                                <FETCH>Name, GUID, BooksFrom, EndingAt, GstRegistrationNumber, IncomeTaxNumber, PhoneNumber, LastVoucherDate, IsSepActualBilledQty, IsDiscountOn, IsCostCentresOn, IsInventoryOn, IsAccountingOn, IsPayrollOn, CompanyCIN, IsBillWiseOn, IsBatchesOn, FormalName, BasicCompanyFormalName, Address, GSTOURENTITIES.*, Email, StateName, MobileNumbers</FETCH>
                                                <COMPUTE>NAME: $Name</COMPUTE>
                                                <COMPUTE>GUID: $GUID</COMPUTE>
                                                <COMPUTE>BOOKSFROM: $BooksFrom</COMPUTE>
                                                <COMPUTE>BOOKSTO: $EndingAt</COMPUTE>
                                                <COMPUTE>FINANCIALYEARFROM: ##SVFromDate</COMPUTE>
                                                <COMPUTE>FINANCIALYEARTO: ##SVToDate</COMPUTE>
                                                <COMPUTE>GSTIN: $GstRegistrationNumber</COMPUTE>
                                                <COMPUTE>PAN: $IncomeTaxNumber</COMPUTE>
                                                <COMPUTE>PHONE: $PhoneNumber</COMPUTE>
                                                <COMPUTE>LASTVOUCHERDATE: $LastVoucherDate</COMPUTE>
                                                <COMPUTE>ISSEPACTUALBILLEDQTY: $IsSepActualBilledQty</COMPUTE>
                                                <COMPUTE>ISDISCOUNTON: $IsDiscountOn</COMPUTE>
                                                <COMPUTE>ISCOSTCENTRESON: $IsCostCentresOn</COMPUTE>
                                                <COMPUTE>ISINVENTORYON: $IsInventoryOn</COMPUTE>
                                                <COMPUTE>ISACCOUNTINGON: $IsAccountingOn</COMPUTE>
                                                <COMPUTE>ISPAYROLLON: $IsPayrollOn</COMPUTE>
                                                <COMPUTE>CINNUMBER: $CompanyCIN</COMPUTE>
                                                <COMPUTE>ISBILLWISEON: $IsBillWiseOn</COMPUTE>
                                                <COMPUTE>ISBATCHESON: $IsBatchesOn</COMPUTE>
                                                <COMPUTE>FORMALNAME: $BasicCompanyFormalName</COMPUTE>
                                                <COMPUTE>BASECURRENCY: $FormalName</COMPUTE>
                                                <COMPUTE>ADDRESS: $$FullList:Address:$Address</COMPUTE>
                                                <COMPUTE>EMAIL: $Email</COMPUTE>
                                                <COMPUTE>STATENAME: $StateName</COMPUTE>
                                                <COMPUTE>PRODUCTVERSION: $$prodinfo:ProdMajorRelease</COMPUTE>
                                                <COMPUTE>PRODUCTNAME: $$prodinfo:ProdName</COMPUTE>
                                                <COMPUTE>MOBILE: $MobileNumbers</COMPUTE>
                                                <MAX>1</MAX>
                                            </COLLECTION>
                                        </TDLMESSAGE>
                                    </TDL>
                                </DESC>
                            </BODY>
                        </ENVELOPE>
                        """);
                // The request limits the collection to one company (MAX 1), so only the first
                // parsed entry is used. An empty result leaves the stored connected company
                // unchanged.
                List<Company> activeCompanies = TallyXmlParser
                        .parseCompanies(activeCompanyXml);
                if (!activeCompanies.isEmpty()) {
                    AppSession.set("connectedCompanyName", activeCompanies.get(0).getName());
                    AppSession.set("connectedCompanyGuid", activeCompanies.get(0).getGuid());
                }

                if (onComplete != null)
                    onComplete.run();
            } catch (Exception e) {
                // A failure at any step skips the steps after it but still runs onComplete, so the
                // caller is never left waiting. Values already written to AppState or the session
                // stay.
                System.err.println("[FLOW] Initial dashboard data fetch failed: " + e.getMessage());
                if (onComplete != null)
                    onComplete.run();
            }
        }).start();
    }

    /**
     * Incremental, asynchronous sync of every phase, which can then start auto-sync.
     */
    public static void syncNow() {
        syncNow(false, EnumSet.allOf(SyncType.class));
    }

    /**
     * Full sync of every phase; the full flag also makes the voucher phase reconcile deletions.
     */
    public static void syncFull() {
        syncNow(true, EnumSet.allOf(SyncType.class));
    }

    /**
     * Runs the full sync on the caller's thread, which blocks until it ends. It skips the busy
     * check and the monitor start that syncNow performs.
     */
    public static void syncFullSynchronous() {
        performSyncInternal(true, EnumSet.allOf(SyncType.class));
    }

    /**
     * Single-phase requests never start auto-sync, because performSyncInternal does that only when
     * every SyncType was requested.
     */
    public static void syncMastersAndVouchers() {
        syncNow(false, EnumSet.of(SyncType.MASTERS_VOUCHERS));
    }

    public static void syncWritebacks() {
        syncNow(false, EnumSet.of(SyncType.WRITEBACKS));
    }

    public static void syncReports() {
        syncNow(false, EnumSet.of(SyncType.REPORTS));
    }

    /**
     * Equivalent to syncNow() when false and to syncFull() when true.
     */
    public static void syncNow(boolean isFullSync) {
        syncNow(isFullSync, EnumSet.allOf(SyncType.class));
    }

    /**
     * Refuses with a dialog on the JavaFX thread while any sync is running. Otherwise it marks the
     * manager busy and runs performSyncInternal on a new thread, whose finally block clears the
     * flag.
     */
    public static void syncNow(boolean isFullSync, EnumSet<SyncType> types) {
        if (isSyncing) {
            System.out.println("[FLOW] Sync already in progress, skipping request.");
            Platform.runLater(() -> AlertUtils.showError("Sync in Progress",
                    "A synchronization process is currently running. Please wait for it to finish before starting a new one."));
            return;
        }

        // The flag is set here, before the worker thread starts, so a second call right after this
        // one already sees a sync in progress.
        isSyncing = true;
        System.out.println("[FLOW] Starting " + (isFullSync ? "FULL" : "Advanced") + " Sync Process for all available companies...");
        notifyListeners("Initializing", 0.05, "Fetching Configuration...", true);

        // Start monitoring to detect manual company changes in Tally
        startMonitoring();

        new Thread(() -> performSyncInternal(isFullSync, types)).start();
    }

    /**
     * Runs the steps in a fixed order: subscription, configuration, license expiry, connection and
     * serial match, company selection, the per-company loop, and then auto-sync. Each early return
     * sends a "Failed" status, and the finally block clears isSyncing on every exit.
     */
    private static void performSyncInternal(boolean isFullSync, EnumSet<SyncType> types) {
        try {
            // Subscription Status Check
            notifyListeners("Initializing", 0.02, "Checking subscription...", true);
            // Only an explicit disallowed status blocks the sync. If the backend cannot be
            // reached, or the response has no licenseStatus, the sync goes on. ACTIVE or trial, in
            // any case, is allowed; a missing status reads as "UNKNOWN" and blocks.
            try {
                com.fasterxml.jackson.databind.JsonNode syncSettings = ApiService.fetchSyncConfig();
                if (syncSettings != null && syncSettings.has("licenseStatus")) {
                    com.fasterxml.jackson.databind.JsonNode licenseStatus = syncSettings.get("licenseStatus");
                    String status = licenseStatus.path("status").asText("UNKNOWN");
                    boolean allowed = "ACTIVE".equalsIgnoreCase(status) || "trial".equalsIgnoreCase(status);
                    String message = licenseStatus.path("message").asText("");
                    System.out.println("[FLOW] Subscription check passed. Status: " + status);
                    
                    // Stores the status and "true" or "false" in the session, and isSyncAllowed
                    // reads the latter.
                    AppSession.set("licenseStatus", status);
                    AppSession.set("syncAllowed", String.valueOf(allowed));

                    if (!allowed) {
                        String blockMsg = "Sync blocked: Your subscription plan is not active.\n" +
                                "Status: " + status + (message.isBlank() ? "" : "\nDetails: " + message) +
                                "\n\nPlease visit the web portal to renew or activate your plan.";
                        System.err.println("[FLOW] Sync blocked due to inactive plan: " + status);
                        notifyListeners("Failed", 0.0, "Subscription not active: " + status, false);
                        Platform.runLater(() -> AlertUtils.showWarning("Subscription Required", blockMsg));
                        isSyncing = false;
                        return;
                    }
                    System.out.println("[FLOW] Subscription check passed. Status: " + status);
                }
            } catch (Exception e) {
                System.err.println("[FLOW] Warning: Could not verify subscription status: " + e.getMessage());
            }

            // Fetch Configuration
            notifyListeners("Initializing", 0.05, "Fetching Configuration...", true);
            // Both stay null when the fetch fails or the fields are absent or JSON null, which
            // skips the expiry check and the serial match below.
            String savedSerial = null;
            String savedExpiry = null;
            try {
                com.fasterxml.jackson.databind.JsonNode config = ApiService.fetchTallyConfig();
                if (config != null) {
                    if (config.has("host") && config.has("port")) {
                        AppState.tallyIp = config.get("host").asText();
                        AppState.tallyPort = config.get("port").asInt();
                    }
                    if (config.has("licenseSerialNumber") && !config.get("licenseSerialNumber").isNull()) {
                        savedSerial = config.get("licenseSerialNumber").asText();
                    }
                    if (config.has("licenseExpiryDate") && !config.get("licenseExpiryDate").isNull()) {
                        savedExpiry = config.get("licenseExpiryDate").asText();
                    }
                }
            } catch (Exception e) {
                System.err.println("[FLOW] Warning: Could not fetch configuration from backend: " + e.getMessage());
            }

            // Check for expired Tally license
            if (savedExpiry != null && !savedExpiry.isBlank()) {
                try {
                    // Expects the ISO form LocalDate.parse accepts. Any other form is logged as
                    // unparseable and the sync continues.
                    java.time.LocalDate expiryDate = java.time.LocalDate.parse(savedExpiry);
                    // isAfter means the sync is still allowed on the expiry day itself and blocked
                    // from the next day.
                    if (java.time.LocalDate.now().isAfter(expiryDate)) {
                        String expiredMsg = "Your Tally license has expired on " + savedExpiry + ". Please renew your Tally license to continue syncing.";
                        System.err.println("[FLOW] Sync blocked: License expired on " + savedExpiry);
                        notifyListeners("Failed", 0.0, expiredMsg, false);
                        isSyncing = false;
                        return;
                    }
                } catch (Exception ex) {
                    System.err.println("[FLOW] Warning: Could not parse expiry date: " + savedExpiry);
                }
            }

            // Read after the config fetch, so the backend host and port are used when they were
            // provided.
            String ip = AppState.tallyIp;
            int port = AppState.tallyPort;

            // Tally Connection & License Verification
            notifyListeners("Connecting", 0.1, "Connecting to Tally...", true);
            try {
                // Serials are compared after trimming, and only when both are non-blank. A blank
                // serial read from the instance skips the match, and the raw license XML is
                // uploaded only after a match or skip.
                String licenseXml = TallyService.getLicenseInfo(ip, port);
                Map<String, String> currentLicense = TallyXmlParser.parseLicenseInfo(licenseXml);
                String currentSerial = currentLicense.get("serialNumber");
                
                boolean currentIsValid = currentSerial != null && !currentSerial.isBlank();
                if (savedSerial != null && !savedSerial.isBlank() && currentIsValid) {
                    if (!savedSerial.trim().equals(currentSerial.trim())) {
                        throw new RuntimeException("License Mismatch! Registered Serial: " + savedSerial + 
                            ", Current Tally Serial: " + currentSerial + ". Please connect to the correct Tally instance.");
                    }
                }
                
                AppSession.set("licenseSerial", currentLicense.getOrDefault("serialNumber", "N/A"));
                AppSession.set("licenseExpiry", currentLicense.getOrDefault("expiryDate", "N/A"));
                AppSession.set("licenseEmail", currentLicense.getOrDefault("adminEmail", "N/A"));
                ApiService.saveLicenseInfo(licenseXml);
            } catch (Exception e) {
                // Exceptions without a message, such as some connection failures, get a fixed
                // fallback text.
                String errorMsg = e.getMessage() != null ? e.getMessage() : "Connection to Tally failed (ConnectException)";
                System.err.println("[FLOW] Tally Connection or License Validation Failed: " + errorMsg);
                notifyListeners("Failed", 0.0, errorMsg, false);
                Platform.runLater(() -> AlertUtils.showError("Tally Not Connected", errorMsg + "\n\nIf Tally is running, please verify your ODBC 'Both' configuration."));
                // Returning inside the outer try still runs its finally block, which clears
                // isSyncing.
                return;
            }

            // Identify registered companies open in Tally
            notifyListeners("Verifying", 0.2, "Identifying companies to sync...", true);
            // If this is null or not a JSON array, no open company matches, and the run stops at
            // the "No registered companies" check.
            com.fasterxml.jackson.databind.JsonNode addedCompanies = ApiService.getAddedCompanies();
            
            // Get GUIDs of companies currently open in Tally for accurate comparison
            String openCompaniesXml = TallyService.getCompanies(ip, port);
            // Selection keeps the parsed order of open companies and matches them to registrations
            // by GUID, ignoring case. For example, three open companies with two registered leave
            // two to sync.
            List<Company> openCompanies = TallyXmlParser.parseCompanies(openCompaniesXml);
            
            // With nothing open the run stops before touching registrations, sending a warning
            // dialog and a "Failed" status.
            if (openCompanies.isEmpty()) {
                notifyListeners("Failed", 0.0, "No open companies found in Tally.", false);
                Platform.runLater(() -> AlertUtils.showWarning("Tally: No Open Company",
                        "No companies are currently open in Tally. Please open at least one company in Tally and try again."));
                return;
            }

            List<Company> companiesToSync = new ArrayList<>();
            
            for (Company openCompany : openCompanies) {
                // Find matching registered company by GUID
                if (addedCompanies != null && addedCompanies.isArray()) {
                    for (com.fasterxml.jackson.databind.JsonNode regCompany : addedCompanies) {
                        // The break stops at the first match, so a company registered twice is
                        // still added only once.
                        if (regCompany.path("guid").asText().equalsIgnoreCase(openCompany.getGuid())) {
                            companiesToSync.add(openCompany);
                            break;
                        }
                    }
                }
            }

            if (companiesToSync.isEmpty()) {
                notifyListeners("Failed", 0.0, "No registered companies found open in Tally.", false);
                Platform.runLater(() -> AlertUtils.showWarning("Company Not Found",
                        "None of the companies open in Tally are registered with FinlyticZ. Please add them first."));
                return;
            }

            // Loop through and sync each company SEQUENTIALLY
            int processedCount = 0;
            int failedCount = 0;
            
            // Companies sync one after another on this thread. syncSingleCompanyNow has already
            // sent an "Error" status before it rethrows, so here a failure is only counted and the
            // loop moves on.
            for (Company company : companiesToSync) {
                try {
                    syncSingleCompanyNow(company, isFullSync, types);
                    processedCount++;
                } catch (Exception e) {
                    failedCount++;
                    System.err.println("[FLOW] Failed to sync company " + company.getName() + ": " + e.getMessage());
                    // Continue to next company even if one fails
                }
            }

            // Example: with three companies and one failure, the result is "Partial Success" with
            // "Synchronized 2 companies. 1 failed."; with all three failing, it is "Failed".
            if (failedCount > 0) {
                String msg = "Synchronized " + processedCount + " companies. " + failedCount + " failed.";
                if (processedCount == 0) {
                    notifyListeners("Failed", 0.0, "Sync failed for all " + failedCount + " companies.", false);
                } else {
                    notifyListeners("Partial Success", 1.0, msg, false);
                }
            } else {
                notifyListeners("Success", 1.0, "Synchronized " + processedCount + " companies successfully!", false);
            }

            // Start scheduler only if all sync types were requested
            if (types.size() == SyncType.values().length) {
                // Reached whenever the earlier checks passed, even if every company failed. If
                // auto-sync is already set up, this only logs.
                startAutoSync(null, null); // Start for all
            }

        } catch (Exception e) {
            // Catches failures outside the per-company loop, such as the registration or
            // open-company requests. The "Error" task also raises the session error count.
            String errorMsg = e.getMessage() != null ? e.getMessage() : "Unexpected Internal Error";
            System.err.println("[FLOW] Unexpected Sync Error: " + errorMsg);
            notifyListeners("Error", 0.0, "Sync failed: " + errorMsg, false);
            Platform.runLater(() -> AlertUtils.showError("Sync Process Failed", "An error occurred during synchronization: " + errorMsg));
        } finally {
            // Clears the flag however the method exits, including the early returns above.
            isSyncing = false;
            System.out.println("[FLOW] Sync task finished.");
        }
    }

    /**
     * Runs the phases requested for one company and sets progress bands: vouchers 0.6–0.9, masters
     * 0.3–0.6, writebacks 0.9, reports 0.95–1.0. Any exception is reported with the company name
     * and rethrown so the caller counts it as failed.
     */
    private static void syncSingleCompanyNow(Company company, boolean isFullSync, EnumSet<SyncType> types) {
        String activeCompanyGuid = company.getGuid();
        String activeCompanyName = company.getName();
        String ip = AppState.tallyIp;
        int port = AppState.tallyPort;

        try {
            // Each company in turn overwrites the session's connected company, so after a
            // multi-company run it names the last company processed.
            AppSession.set("connectedCompanyName", activeCompanyName);
            AppSession.set("connectedCompanyGuid", activeCompanyGuid);
            AppSession.set("lastSyncTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MMM HH:mm")));

            // Sync Company Metadata
            company.setTimezone(ZoneId.systemDefault().getId());
            // The company metadata, stamped with the JVM's default time zone ID, is sent before
            // any data phase, and a failure here skips every phase for this company.
            ApiService.updateCompanyInfo(company);

            // Decoupled Sync Phases
            
            // Vouchers First
            if (types.contains(SyncType.MASTERS_VOUCHERS)) {
                notifyListeners("Syncing Vouchers", 0.6, "[" + activeCompanyName + "] Fetching vouchers...", true);
                Map<String, Integer> voucherCounts = VoucherSyncCoordinator.syncVouchersIncremental(
                        activeCompanyGuid,
                        activeCompanyName,
                        isFullSync,
                        new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // Maps the coordinator's 0–1 progress into the 0.6–0.9 band; for
                                // example, 0.5 reports 0.75.
                                SyncManager.notifyListeners(task, 0.6 + (progress * 0.3), "[" + activeCompanyName + "] " + message, true);
                            }
                        });

                // Only a full sync reconciles deleted vouchers, over the company's financial-year
                // range or, when that is missing, over the wide default range.
                if (isFullSync) {
                    notifyListeners("Reconciling Vouchers", 0.9, "[" + activeCompanyName + "] Cleaning up deleted vouchers...", true);
                    // Default to broad range if not specified
                    String fromDate = "20000401"; 
                    String toDate = "20990331";
                    if(company.getFinancialYearFrom() != null && !company.getFinancialYearFrom().isEmpty()) {
                        // Hyphens are removed so that a dash-separated date takes the digits-only
                        // form of the defaults.
                        fromDate = company.getFinancialYearFrom().replace("-", "");
                    }
                    if(company.getFinancialYearTo() != null && !company.getFinancialYearTo().isEmpty()) {
                        toDate = company.getFinancialYearTo().replace("-", "");
                    }
                    VoucherSyncCoordinator.reconcileVouchers(activeCompanyGuid, activeCompanyName, fromDate, toDate);
                }

                // The "TOTAL" entry is added to the running statsVouchers count, so the count
                // grows across companies and across runs.
                int vouchersSynced = voucherCounts.getOrDefault("TOTAL", 0);
                int totalVouchers = getIntFromSession("statsVouchers");
                AppSession.set("statsVouchers", String.valueOf(totalVouchers + vouchersSynced));

                // Store breakdown by type
                java.util.Set<String> typeList = new java.util.HashSet<>();
                // The type list is stored as one comma-joined string. Merging into a HashSet drops
                // duplicates, and the joined order is not fixed.
                String existingList = AppSession.getString("statsVouchersTypesList");
                if (existingList != null && !existingList.isEmpty()) {
                    typeList.addAll(java.util.Arrays.asList(existingList.split(",")));
                }

                for (Map.Entry<String, Integer> entry : voucherCounts.entrySet()) {
                    if ("TOTAL".equals(entry.getKey())) continue;
                    String type = entry.getKey();
                    int batchCount = entry.getValue();
                    // Each type keeps its own running total; for example, a stored 10 for a type
                    // plus a batch of 5 becomes 15.
                    String key = "statsVouchersType_" + type;
                    int currentTypeTotal = getIntFromSession(key);
                    AppSession.set(key, String.valueOf(currentTypeTotal + batchCount));
                    typeList.add(type);
                }
                AppSession.set("statsVouchersTypesList", String.join(",", typeList));
                
                // Sync Masters Last
                notifyListeners("Syncing Masters", 0.3, "[" + activeCompanyName + "] Syncing masters...", true);
                Map<String, Integer> masterCounts = MasterSyncCoordinator.syncAllMasters(activeCompanyGuid,
                        activeCompanyName, isFullSync, new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // Maps master progress into the 0.3–0.6 band; for example, 1.0
                                // reports 0.6.
                                SyncManager.notifyListeners(task, 0.3 + (progress * 0.3), "[" + activeCompanyName + "] " + message, true);
                            }
                        });

                // Unlike the voucher counts, master counts replace the stored values instead of
                // adding to them. If there is no "statsMasters" entry, 0 is written.
                int totalMasters = 0;
                for (Map.Entry<String, Integer> entry : masterCounts.entrySet()) {
                    if (entry.getKey().equals("statsMasters")) {
                        totalMasters = entry.getValue();
                    } else {
                        AppSession.set(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
                AppSession.set("statsMasters", String.valueOf(totalMasters));
            }

            if (types.contains(SyncType.WRITEBACKS)) {
                notifyListeners("Writeback Sync", 0.9, "[" + activeCompanyName + "] Processing writebacks...", true);
                // The tenant ID comes from the session, and a new WritebackService is built for
                // each company, along with the connection details and product name.
                String tenantId = AppSession.getString("tenantId");
                new WritebackService().processPendingJobs(tenantId, activeCompanyGuid, activeCompanyName, ip, port, company.getTallyProductName());
            }

            if (types.contains(SyncType.REPORTS)) {
                notifyListeners("Reports Sync", 0.95, "[" + activeCompanyName + "] Syncing reports...", true);
                ReportSyncCoordinator.syncReports(activeCompanyGuid, activeCompanyName, new SyncProgressListener() {
                    @Override
                    public void onProgress(String task, double progress, String message) {
                        // Maps report progress into the last band, 0.95–1.0.
                        SyncManager.notifyListeners(task, 0.95 + (progress * 0.05), "[" + activeCompanyName + "] " + message, true);
                    }
                });
            }

        } catch (Exception e) {
            // The status is sent with running=true because the outer loop goes on to the next
            // company. The rethrow lets performSyncInternal count the failure.
            String msg = "[" + activeCompanyName + "] Failed: " + (e.getMessage() != null ? e.getMessage() : "Unknown Error");
            System.err.println("[FLOW] Error syncing " + activeCompanyName + ": " + msg);
            notifyListeners("Error", 0.0, msg, true);
            throw e;
        }
    }

    /**
     * Returns 0 for a missing, empty or non-numeric value; "12" gives 12 and "abc" gives 0, so a
     * bad counter starts again from 0 on its next increment.
     */
    private static int getIntFromSession(String key) {
        String val = AppSession.getString(key);
        if (val == null || val.isEmpty())
            return 0;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only "true", in any case, gives true; an absent value or anything else gives false.
     */
    public static boolean isSyncAllowed() {
        String allowed = AppSession.getString("syncAllowed");
        return "true".equalsIgnoreCase(allowed);
    }

    /**
     * Finds the next anchor day strictly after today, at local midnight, and saves it as epoch
     * milliseconds. For example, on a Wednesday afternoon with anchor MONDAY it picks the coming
     * Monday at 00:00. When today is the anchor day, it picks the same day next week.
     */
    public static void updateNextWeeklySyncTime() {
        try {
            // Anchor day (e.g., "MONDAY")
            String anchorDayStr = AppState.syncState.getSyncAnchorDay();
            if (anchorDayStr == null || anchorDayStr.isEmpty()) anchorDayStr = "MONDAY";
            
            // Upper-casing lets "monday" parse. A name that is not a day makes valueOf throw, and
            // the catch logs it and leaves the saved time unchanged.
            java.time.DayOfWeek anchorDay = java.time.DayOfWeek.valueOf(anchorDayStr.toUpperCase());
            LocalDateTime now = LocalDateTime.now();
            
            // Find next occurrence of the anchor day
            LocalDateTime nextRun = now.with(java.time.temporal.TemporalAdjusters.next(anchorDay))
                    .withHour(0).withMinute(0).withSecond(0).withNano(0);
            
            long millis = nextRun.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            AppState.syncState.setNextWeeklyFullSyncMillis(millis);
            AppState.saveState();
            System.out.println("[SCHEDULER] Next weekly full sync set to: " + nextRun + " (" + millis + ")");
        } catch (Exception e) {
            System.err.println("[SCHEDULER] Failed to update next weekly sync time: " + e.getMessage());
        }
    }
}
