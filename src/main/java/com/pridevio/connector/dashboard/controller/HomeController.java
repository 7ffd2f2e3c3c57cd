/*
 * Drives the dashboard screen: it shows sync progress, summary cards for license, company, plan
 * and stats, and a license warning banner with an activation key field. Most values are read from
 * AppSession strings that SyncManager and this class's background fetches fill in. Network calls
 * run on new threads, and their results are posted back to the FX thread with Platform.runLater.
 * initialize must run first: it registers a sync listener that updates the progress UI and, when a
 * sync finishes, re-reads the cards and license status. It removes that listener once the progress
 * bar leaves its scene. Sync buttons pass through a license check, and clicking a stats card
 * builds a popup table from per-category session keys.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.components.controller.CardController;
import com.pridevio.connector.components.controller.CustomButton;
import com.pridevio.connector.model.SyncStatusInfo;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.util.AlertUtils;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Holds per-view state: whether the license popup has already appeared, and the listener
 * registered with SyncManager.
 */
public class HomeController {

    /**
     * The progress bar also anchors scene tracking in initialize, because its scene turning null
     * triggers listener removal.
     */
    @FXML
    private ProgressBar syncProgressBar;
    @FXML
    private Label syncStatusLabel;

    /**
     * The four sync buttons are enabled and disabled together by setSyncButtonsDisabled, which
     * null-checks each one.
     */
    @FXML
    private CustomButton syncNowButton;
    @FXML
    private CustomButton reportSyncButton;
    @FXML
    private CustomButton writeSyncButton;
    @FXML
    private CustomButton masterVoucherSyncButton;

    // Dashboard Card Controllers (injected via fx:id + "CardController")
    @FXML
    private CardController mastersCardController;
    @FXML
    private CardController vouchersCardController;
    @FXML
    private CardController errorsCardController;

    /**
     * updateDashboard and refreshActivePlan fill these three cards; initialize gives none of them
     * a click handler, but the plan card gets one once plan data arrives.
     */
    @FXML
    private CardController activePlanCardController;
    @FXML
    private CardController subscriptionCardController;
    @FXML
    private CardController companyCardController;

    /**
     * checkLicenseStatus shows or hides the banner, its label and the activation box, and
     * null-checks each before use.
     */
    @FXML
    private VBox licenseWarningBanner;
    @FXML
    private Label licenseWarningLabel;
    @FXML
    private HBox activationBox;
    @FXML
    private TextField activationKeyField;

    /**
     * Set the first time checkLicenseStatus decides to warn and never reset, so the warning popup
     * appears at most once per controller instance while the banner still updates on every check.
     */
    private boolean licenseWarningShown = false;
    /**
     * Kept in a field so exactly this instance can later be passed to unregisterListener.
     */
    private java.util.function.Consumer<SyncStatusInfo> syncListener;

    @FXML
    public void initialize() {
        // Check if sync is already running
        boolean alreadyRunning = SyncManager.isSyncRunning();
        // The buttons reflect a sync that started before this view loaded; later changes arrive
        // through the listener.
        setSyncButtonsDisabled(alreadyRunning);

        // Mandatory Fetch: Ensure dashboard has latest info on entry
        // Callback used to update UI once data actually returns from server
        SyncManager.fetchInitialDashboardData(() -> {
            // The refreshes are posted with runLater so the UI work runs on the FX thread,
            // whatever thread runs the callback; on load, this is the only place that fetches
            // license status and the active plan card.
            Platform.runLater(() -> {
                refreshLicenseStatus();
                refreshActivePlan();
                updateDashboard();
            });
        });

        // Initial immediate update from cached session data
        updateDashboard();

        // Register as listener; updates are wrapped in runLater
        syncListener = status -> Platform.runLater(() -> {
            // Every status update refreshes the progress bar, the label and the button state.
            updateSyncStatus(status);

            // Progressive update: if sync just finished successfully or failed, refresh
            // immediately
            if (!status.isRunning() || status.isError()) {
                // Cards are re-read from the session only on finish or error, not on each progress
                // tick. Example: running true with error true still refreshes the cards.
                updateDashboard();
            }

            // If sync is done, refresh license status
            if (!status.isRunning()) {
                // The license is refreshed after any finish, successful or failed; an error
                // reported while still running refreshes the cards but not the license.
                refreshLicenseStatus();
            }
        });
        SyncManager.registerListener(syncListener);

        // Unregister when scene is removed to prevent memory leaks
        syncProgressBar.sceneProperty().addListener((obs, old, newScene) -> {
            // A null scene means the view was detached, and only then is the listener removed;
            // nothing registers it again afterwards.
            if (newScene == null) {
                SyncManager.unregisterListener(syncListener);
            }
        });

        // Assign click handlers to card roots
        if (mastersCardController != null && mastersCardController.getRoot() != null) {
            // The stats cards open detail popups; the null checks let a card or its root be absent
            // without failing.
            mastersCardController.getRoot().setOnMouseClicked(this::handleMastersClick);
        }
        if (vouchersCardController != null && vouchersCardController.getRoot() != null) {
            vouchersCardController.getRoot().setOnMouseClicked(this::handleVouchersClick);
        }
        if (errorsCardController != null && errorsCardController.getRoot() != null) {
            errorsCardController.getRoot().setOnMouseClicked(this::handleErrorsClick);
        }
    }

    /**
     * Refresh license status from the backend to get the latest information
     * and update the warning banner.
     */
    private void refreshLicenseStatus() {
        // The network call runs on a daemon thread, so it never blocks the FX thread and does not
        // keep the JVM alive at exit.
        Thread refreshThread = new Thread(() -> {
            try {
                com.fasterxml.jackson.databind.JsonNode config = com.pridevio.connector.service.ApiService
                        .fetchSyncConfig();
                // If the response is null or lacks licenseStatus, nothing is written and the
                // banner is not re-checked.
                if (config != null && config.has("licenseStatus")) {
                    com.fasterxml.jackson.databind.JsonNode licenseNode = config.get("licenseStatus");

                    // Missing fields default to status NONE and an empty message; the message
                    // builders map NONE to the no-plan text.
                    String status = licenseNode.has("status") ? licenseNode.get("status").asText() : "NONE";
                    String message = licenseNode.has("message") ? licenseNode.get("message").asText() : "";

                    // Update AppSession with fresh data
                    com.pridevio.connector.context.AppSession.set("licenseStatus", status);
                    com.pridevio.connector.context.AppSession.set("licenseBlockReason", message);

                    boolean isTrialActive = licenseNode.has("isTrialActive")
                            && licenseNode.get("isTrialActive").asBoolean();
                    // The status match is case-insensitive here. Example: pending_activation with
                    // isTrialActive true gives allowed true; the same status with isTrialActive
                    // absent gives false, and so does EXPIRED.
                    boolean allowed = "ACTIVE".equalsIgnoreCase(status) || "trial".equalsIgnoreCase(status)
                            || (("PENDING_ACTIVATION".equalsIgnoreCase(status) && isTrialActive));

                    // Stored as the text true or false.
                    com.pridevio.connector.context.AppSession.set("syncAllowed", String.valueOf(allowed));

                    System.out.println("[Dashboard] License status refreshed: " + status + " (Trial Active: "
                            + isTrialActive + " | Allowed: " + allowed + ")");

                    // Update UI on JavaFX thread
                    Platform.runLater(this::checkLicenseStatus);
                }
            } catch (Exception e) {
                // On any failure, network or parsing, the banner is re-evaluated from whatever the
                // session already holds.
                System.err.println("[Dashboard] Failed to refresh license status: " + e.getMessage());
                // Still check with existing AppSession data
                Platform.runLater(this::checkLicenseStatus);
            }
        });
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * Touches controls, so it must run on the FX thread; the worker paths post it with runLater.
     * It reads the allow flag through SyncManager and the status and reason from the session.
     */
    private void checkLicenseStatus() {
        boolean syncAllowed = SyncManager.isSyncAllowed();
        String blockReason = com.pridevio.connector.context.AppSession.getString("licenseBlockReason");
        String licenseStatus = com.pridevio.connector.context.AppSession.getString("licenseStatus");

        boolean isPending = "PENDING_ACTIVATION".equalsIgnoreCase(licenseStatus);
        // Pending activation warns even when sync is allowed. Example: pending with an active
        // trial is allowed, yet isPending still shows the blue banner and the key field.
        boolean shouldShow = !syncAllowed || isPending;

        if (shouldShow) {
            if (licenseWarningBanner != null) {
                licenseWarningBanner.setManaged(true);
                licenseWarningBanner.setVisible(true);
                if (licenseWarningLabel != null) {
                    String displayMsg = getLicenseExpirationMessage(licenseStatus, blockReason);
                    licenseWarningLabel.setText(displayMsg);
                }

                // Blue style for pending activation, yellow otherwise
                if (isPending) {
                    licenseWarningBanner.setStyle(
                            "-fx-background-color: #e3f2fd; -fx-background-radius: 8; -fx-border-color: #2196f3; -fx-border-radius: 8; -fx-padding: 12;");
                    if (licenseWarningLabel != null)
                        licenseWarningLabel
                                .setStyle("-fx-text-fill: #0d47a1; -fx-font-weight: 500; -fx-wrap-text: true;");
                } else {
                    licenseWarningBanner.setStyle(
                            "-fx-background-color: #fff3cd; -fx-background-radius: 8; -fx-border-color: #ffc107; -fx-border-radius: 8; -fx-padding: 12;");
                    if (licenseWarningLabel != null)
                        licenseWarningLabel
                                .setStyle("-fx-text-fill: #856404; -fx-font-weight: 500; -fx-wrap-text: true;");
                }

                // The activation box appears for every warning, not only for pending activation.
                if (activationBox != null) {
                    activationBox.setManaged(true);
                    activationBox.setVisible(true);
                }
            }

            // Show popup only once if not shown yet
            if (!licenseWarningShown) {
                // The flag is set before posting, so a second check arriving before the popup
                // shows does not queue another popup.
                licenseWarningShown = true;
                Platform.runLater(() -> {
                    try {
                        // The posted task runs on the FX thread and pauses 500 ms before showing
                        // the warning; an interrupt ends the pause early and restores the thread's
                        // interrupt flag.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // The title uses the same pending test as the banner colour; every other
                    // status is worded as an expired plan.
                    String title = isPending ? "License Activation Ready" : "Your plan has expired";
                    AlertUtils.showWarning(title, getLicensePopupMessage(licenseStatus, blockReason));
                });
            }
        } else {
            // Hide warning banner if everything is fine
            if (licenseWarningBanner != null) {
                // setManaged(false) together with setVisible(false) takes the banner out of
                // layout, so it leaves no empty space.
                licenseWarningBanner.setManaged(false);
                licenseWarningBanner.setVisible(false);
            }
            if (activationBox != null) {
                activationBox.setManaged(false);
                activationBox.setVisible(false);
            }
        }
    }

    @FXML
    private void handleActivateKey() {
        // Runs on the FX thread; the key is trimmed, so surrounding spaces are ignored and a blank
        // key is rejected.
        String key = activationKeyField.getText().trim();
        if (key.isEmpty()) {
            AlertUtils.showError("Error", "Please enter an activation key.");
            return;
        }

        // The session must hold tenantId as a String, since the cast would otherwise throw
        // ClassCastException on the FX thread.
        String tenantIdStr = (String) com.pridevio.connector.context.AppSession.get("tenantId");
        if (tenantIdStr == null || tenantIdStr.isEmpty()) {
            AlertUtils.showError("Error", "Tenant session not found. Please log in again.");
            return;
        }

        // Parsing and the redemption call run on a new thread; a non-numeric tenant id throws
        // NumberFormatException there and is reported through the same failure alert.
        new Thread(() -> {
            try {
                Long tenantId = Long.parseLong(tenantIdStr);

                // Call the redemption API
                com.pridevio.connector.service.ApiService.redeemActivationKey(key, tenantId);

                // On success the UI work is posted back: the key field is cleared, license status
                // and the plan card are fetched again, and the session cards are re-read.
                Platform.runLater(() -> {
                    AlertUtils.showInfo("Success",
                            "Plan activated successfully! Your subscription dates have been updated.");
                    activationKeyField.clear();
                    refreshLicenseStatus(); // This will hide the banner if license is now active
                    refreshActivePlan(); // Update the active plan card
                    updateDashboard();
                });

            } catch (Exception e) {
                // The message is captured before posting; a null message falls back to a generic
                // text.
                String errorMsg = e.getMessage();
                Platform.runLater(() -> {
                    AlertUtils.showError("Activation Failed", errorMsg != null ? errorMsg : "Invalid key or server error.");
                });
            }
        }).start();
    }

    /**
     * Get user-friendly message for license expiration details in banner
     */
    private String getLicenseExpirationMessage(String licenseStatus, String blockReason) {
        // Matches are exact and case-sensitive, except pending activation, which ignores case.
        // Example: ACTIVE or Trial matches no branch and gets the verification text.
        if ("trial".equals(licenseStatus)) {
            return "🕐 Your trial has expired. Subscribe through our web portal to continue.";
        } else if ("inactive".equals(licenseStatus)) {
            return "\u26a0\ufe0f Your subscription is inactive. Visit our web portal to reactivate.";
        } else if ("EXPIRED".equals(licenseStatus)) {
            return "📅 Your plan has expired. Subscribe through our web portal to continue.";
        } else if ("NONE".equals(licenseStatus)) {
            return "💳 No active plan. Visit our web portal to choose a subscription.";
        } else if ("PENDING_ACTIVATION".equalsIgnoreCase(licenseStatus)) {
            return "🔑 License issued by vendor. Please enter your key below to activate and start your plan.";
        } else {
            return "🔍 Account verification needed. Please visit our web portal.";
        }
    }

    /**
     * Get detailed popup message with navigation to web portal
     */
    private String getLicensePopupMessage(String licenseStatus, String blockReason) {
        // Uses the same status mapping and case rules as the banner text, with bullet steps; only
        // the pending branch points to the key field instead of the web portal.
        StringBuilder message = new StringBuilder();

        if ("trial".equals(licenseStatus)) {
            message.append("Your free trial has expired.\n\n");
            message.append("To continue using all features:\n");
            message.append("• Visit our web portal to subscribe\n");
            message.append("• Choose a plan that fits your needs\n");
            message.append("• Complete payment to activate immediately\n\n");
            message.append("Web Portal: www.your-app.com/portal");
        } else if ("inactive".equals(licenseStatus)) {
            message.append("Your subscription is currently inactive.\n\n");
            message.append("To reactivate your account:\n");
            message.append("• Visit our web portal to manage subscription\n");
            message.append("• Update your payment method\n");
            message.append("• Reactivate your plan instantly\n\n");
            message.append("Web Portal: www.your-app.com/portal");
        } else if ("EXPIRED".equals(licenseStatus)) {
            message.append("Your subscription plan has expired.\n\n");
            message.append("To renew your service:\n");
            message.append("• Visit our web portal to renew\n");
            message.append("• Choose to renew or upgrade your plan\n");
            message.append("• Payment activates service immediately\n\n");
            message.append("Web Portal: www.your-app.com/portal");
        } else if ("NONE".equals(licenseStatus)) {
            message.append("No active subscription found.\n\n");
            message.append("To get started:\n");
            message.append("• Visit our web portal to view plans\n");
            message.append("• Select and subscribe to a plan\n");
            message.append("• Start using features instantly\n\n");
            message.append("Web Portal: www.your-app.com/portal");
        } else if ("PENDING_ACTIVATION".equalsIgnoreCase(licenseStatus)) {
            message.append("License assigned but not activated.\n\n");
            message.append("To start your subscription:\n");
            message.append("• Enter your activation key above\n");
            message.append("• Click the 'Activate' button\n");
            message.append("• Your plan dates will start from that moment\n\n");
            message.append("Please activate to enable data synchronization.");
        } else {
            message.append("Account verification required.\n\n");
            message.append("Please visit our web portal to:\n");
            message.append("• Verify your account details\n");
            message.append("• Update subscription information\n");
            message.append("• Contact support if needed\n\n");
            message.append("Web Portal: www.your-app.com/portal");
        }

        return message.toString();
    }

    /**
     * Must run on the FX thread; the buttons follow the running flag, so no second sync can be
     * started from this view while one runs.
     */
    private void updateSyncStatus(SyncStatusInfo status) {
        setSyncButtonsDisabled(status.isRunning());

        if (status.isRunning()) {
            // Progress goes straight to the bar, expected in 0..1, and is not clamped here.
            // Example: progress 0.456 shows as (46%) because %.0f rounds.
            syncProgressBar.setProgress(status.getProgress());
            syncStatusLabel.setText(status.getTaskName() + ": " +
                    status.getStatusMessage() + String.format(" (%.0f%%)", status.getProgress() * 100));
        } else {
            // The bar is filled on finish whether the sync succeeded or failed; the label colour
            // is set only in this branch, so during a later run the label keeps the colour of the
            // last finish.
            syncProgressBar.setProgress(1.0);
            if (status.isError()) {
                syncStatusLabel.setText("❌ Sync Failed: " + status.getStatusMessage());
                syncStatusLabel.setStyle("-fx-text-fill: #dc2626;"); // Red
            } else {
                syncStatusLabel.setText("✅ Sync Complete: " + status.getStatusMessage());
                syncStatusLabel.setStyle("-fx-text-fill: #059669;"); // Green
            }
        }
    }

    // ── Dashboard cards ──
    private void updateDashboard() {
        // License Info Logic
        String licenseSerial = com.pridevio.connector.context.AppSession.getString("licenseSerial");
        // Reads cached session strings only and makes no network call, so it is called on load,
        // after sync and after activation.
        String licenseExpiry = com.pridevio.connector.context.AppSession.getString("licenseExpiry");
        String connectedCompany = com.pridevio.connector.context.AppSession.getString("connectedCompanyName");
        String lastSync = com.pridevio.connector.context.AppSession.getString("lastSyncTime");

        if (licenseSerial != null) {
            // Masks all but the last four characters. Example: ABCDEF3456 shows as *****3456; a
            // serial of four or fewer characters is shown whole.
            String displaySerial = licenseSerial.length() > 4 ? "*****" + licenseSerial.substring(licenseSerial.length() - 4) : licenseSerial;
            subscriptionCardController.setTitle("Tally Information\n🔑 License: " + displaySerial);
            // Expiry and email are joined with a newline; this branch is taken whenever a serial
            // exists, whatever the other values hold.
            subscriptionCardController.setContent(licenseExpiry + "\n" + com.pridevio.connector.context.AppSession.getString("licenseEmail"));
        } else {
            subscriptionCardController.setTitle("Tally Information\n🔑 License Info");
            subscriptionCardController.setContent("Waiting for Sync...");
        }

        if (connectedCompany != null) {
            companyCardController.setTitle("Tally Opened Company Details\n🏢 " + connectedCompany);
            // A missing last sync time shows as Just now.
            companyCardController.setContent("Last synced: " + (lastSync != null ? lastSync : "Just now") + " • Online");
        } else {
            companyCardController.setTitle("Company Details\n🏢 No Company Connected");
            companyCardController.setContent("Please run sync to connect.");
        }

        // Stats from AppSession
        String masters = com.pridevio.connector.context.AppSession.getString("statsMasters");
        String vouchers = com.pridevio.connector.context.AppSession.getString("statsVouchers");
        String errors = com.pridevio.connector.context.AppSession.getString("statsErrors");

        // Each stat shows 0 when the session has no value for it yet.
        mastersCardController.setTitle("Masters");
        mastersCardController.setContent(masters != null ? masters : "0");

        vouchersCardController.setTitle("Vouchers");
        vouchersCardController.setContent(vouchers != null ? vouchers : "0");

        errorsCardController.setTitle("Errors");
        errorsCardController.setContent(errors != null ? errors : "0");
    }

    private void refreshActivePlan() {
        new Thread(() -> {
            try {
                // Runs on a new thread and fetches the active plan as a Jackson tree through the
                // generic GET executor.
                com.fasterxml.jackson.databind.JsonNode planData = com.pridevio.connector.network.ApiExecutor.get(com.pridevio.connector.network.ApiEndpoints.ACTIVE_PLAN);
                
                // path() never returns null, so missing fields fall back to the asText defaults.
                // Example: a body without plan.planName shows N/A.
                if (planData != null && !planData.isMissingNode()) {
                    String planName = planData.path("plan").path("planName").asText("N/A");
                    String rawExpiry = planData.path("endDate").asText("N/A");
                    String formattedExpiry = rawExpiry;

                    if (!"N/A".equals(rawExpiry)) {
                        try {
                            // Only the part before a T is parsed, so a timestamp becomes a plain
                            // ISO date, which is reformatted as two-digit day, short month and
                            // four-digit year; if parsing fails, the raw text stays.
                            String datePart = rawExpiry.contains("T") ? rawExpiry.split("T")[0] : rawExpiry;
                            java.time.LocalDate d = java.time.LocalDate.parse(datePart);
                            formattedExpiry = d.format(java.time.format.DateTimeFormatter.ofPattern("dd-MMM-yyyy"));
                        } catch (Exception e) {
                            // fallback to raw if parsing fails
                            System.err.println("[Dashboard] Error parsing plan expiry date: " + rawExpiry);
                        }
                    }
                    
                    // Copied into effectively final locals so the runLater lambdas can capture
                    // them, since formattedExpiry is reassigned above.
                    String expiry = formattedExpiry;

                    // Build detailed popup content
                    StringBuilder popupContent = new StringBuilder();
                    popupContent.append("Plan: ").append(planName);
                    popupContent.append("\nExpires on: ").append(expiry);
                    
                    // The addons section appears only for a non-empty array; each entry's name
                    // defaults to Unknown and its quantity to 1.
                    com.fasterxml.jackson.databind.JsonNode addons = planData.path("addons");
                    if (addons.isArray() && !addons.isEmpty()) {
                        popupContent.append("\n\nActive Addons:");
                        for (com.fasterxml.jackson.databind.JsonNode addon : addons) {
                            String name = addon.path("name").asText("Unknown");
                            int quantity = addon.path("quantity").asInt(1);
                            popupContent.append("\n• ").append(name).append(" (").append(quantity).append(")");
                        }
                    }
                    
                    String finalPopupText = popupContent.toString();

                    Platform.runLater(() -> {
                        // isTrial is read on the FX thread from the same tree and only picks the
                        // card icon.
                        if (activePlanCardController != null) {
                            boolean isTrial = planData.path("plan").path("isTrial").asBoolean(false);
                            String icon = isTrial ? "🎁 " : "💎 ";
                            
                            activePlanCardController.setTitle("FinlyticZ Active Plan\n" + icon + planName);
                            activePlanCardController.setContent("Expires on: " + expiry);
                            
                            // Set Click Handler for Popup
                            activePlanCardController.getRoot().setCursor(javafx.scene.Cursor.HAND);
                            // Each successful fetch replaces the card's click handler with one
                            // that shows the latest details text.
                            activePlanCardController.getRoot().setOnMouseClicked(e -> {
                                AlertUtils.showInfo(activePlanCardController.getRoot(), "Plan Details", finalPopupText);
                            });
                        }
                    });
                } else {
                    // A null or missing response shows the no-plan text and leaves any earlier
                    // click handler on the card.
                    Platform.runLater(() -> {
                        if (activePlanCardController != null) {
                            activePlanCardController.setTitle("Active Plan");
                            activePlanCardController.setContent("No active plan found.");
                        }
                    });
                }
            } catch (Exception e) {
                System.err.println("[Dashboard] Failed to fetch active plan: " + e.getMessage());
                // Failures are logged and shown on the card itself rather than in an alert.
                Platform.runLater(() -> {
                    if (activePlanCardController != null) {
                        activePlanCardController.setTitle("Active Plan");
                        activePlanCardController.setContent("Error fetching plan.");
                    }
                });
            }
        }).start();
    }

    // ── Button actions ──

    @FXML
    private void handleSyncNow(ActionEvent event) {
        // Each sync action goes through checkSyncAllowed, which alerts and returns false when the
        // license blocks sync.
        if (checkSyncAllowed()) {
            SyncManager.syncNow();
        }
    }

    @FXML
    private void handleTallySetup(ActionEvent event) {
        // Navigation goes through the sidebar singleton; if none exists, the click does nothing.
        if (SidebarController.getInstance() != null) {
            SidebarController.getInstance().loadTallySetup();
        }
    }

    @FXML
    private void handleViewLogs(ActionEvent event) {
        if (SidebarController.getInstance() != null) {
            SidebarController.getInstance().loadSyncJobs();
        }
    }

    @FXML
    private void handleReportSync(ActionEvent event) {
        if (checkSyncAllowed())
            SyncManager.syncReports();
    }

    @FXML
    private void handleWriteSync(ActionEvent event) {
        if (checkSyncAllowed())
            SyncManager.syncWritebacks();
    }

    @FXML
    private void handleMasterVoucherSync(ActionEvent event) {
        if (checkSyncAllowed())
            SyncManager.syncMastersAndVouchers();
    }

    /**
     * Check if sync is allowed with proper license state handling
     */
    private boolean checkSyncAllowed() {
        // Unlike the banner popup, this warning appears on every blocked attempt, and its text
        // comes from the same popup message builder.
        if (!SyncManager.isSyncAllowed()) {
            String licenseStatus = com.pridevio.connector.context.AppSession.getString("licenseStatus");
            String blockReason = com.pridevio.connector.context.AppSession.getString("licenseBlockReason");
            String title = "Sync requires an active license";
            String msg = getLicensePopupMessage(licenseStatus, blockReason);
            AlertUtils.showWarning(title, msg);
            return false;
        }
        return true;
    }

    // ── Helpers ──

    private void setSyncButtonsDisabled(boolean disabled) {
        // Each button is null-checked before its state is changed.
        if (syncNowButton != null)
            syncNowButton.setDisable(disabled);
        if (reportSyncButton != null)
            reportSyncButton.setDisable(disabled);
        if (writeSyncButton != null)
            writeSyncButton.setDisable(disabled);
        if (masterVoucherSyncButton != null)
            masterVoucherSyncButton.setDisable(disabled);
    }

    // ── Click Handlers for Popups ──

    @FXML
    private void handleMastersClick(MouseEvent event) {
        // Builds a two-column table inside a VBox capped at 380 px and shows it in a custom
        // dialog.
        VBox tableWrapper = new VBox();
        tableWrapper.getStyleClass().add("stats-table-container");
        tableWrapper.setMaxWidth(380);

        // Header
        HBox header = new HBox();
        header.getStyleClass().add("stats-header");
        header.setAlignment(Pos.CENTER_LEFT);

        Label typeHeader = new Label("Category");
        typeHeader.getStyleClass().add("stats-header-label");
        HBox.setHgrow(typeHeader, Priority.ALWAYS);
        typeHeader.setMaxWidth(Double.MAX_VALUE);

        Label countHeader = new Label("Count");
        countHeader.getStyleClass().add("stats-header-label");
        countHeader.setMinWidth(80);
        countHeader.setAlignment(Pos.CENTER_RIGHT);

        header.getChildren().addAll(typeHeader, countHeader);
        tableWrapper.getChildren().add(header);

        // Body
        VBox rowsContainer = new VBox();
        // totalItems counts rows shown, not items synced: addStatRow returns 1 for each row it
        // adds.
        int totalItems = 0;
        totalItems += addStatRow(rowsContainer, "Groups", "statsMastersGroups", false);
        totalItems += addStatRow(rowsContainer, "Ledgers", "statsMastersLedgers", false);
        totalItems += addStatRow(rowsContainer, "Stock Items", "statsMastersStockItems", false);
        totalItems += addStatRow(rowsContainer, "Units", "statsMastersUnits", false);
        totalItems += addStatRow(rowsContainer, "Godowns", "statsMastersGodowns", false);
        totalItems += addStatRow(rowsContainer, "Stock Groups", "statsMastersStockGroups", false);
        totalItems += addStatRow(rowsContainer, "Stock Categories", "statsMastersStockCategories", false);
        totalItems += addStatRow(rowsContainer, "Cost Centres", "statsMastersCostCentres", false);
        totalItems += addStatRow(rowsContainer, "Voucher Types", "statsMastersVoucherTypes", false);
        // Only the Tax Units row is passed isLast, so it alone can get the last-row style.
        totalItems += addStatRow(rowsContainer, "Tax Units", "statsMastersTaxUnits", true);

        // If every category is missing or 0, a plain info alert replaces the table.
        if (totalItems == 0) {
            AlertUtils.showInfo("Detailed Sync Statistics", "No masters synced yet.");
        } else {
            tableWrapper.getChildren().add(rowsContainer);
            AlertUtils.showCustom("Detailed Sync Statistics", tableWrapper);
        }
    }

    private int addStatRow(VBox container, String labelText, String key, boolean isLast) {
        // The row is skipped when the key is absent or exactly the string 0; any other value, such
        // as 00, is shown unchanged.
        String val = com.pridevio.connector.context.AppSession.getString(key);
        if (val == null || val.equals("0"))
            return 0;

        HBox row = new HBox();
        // The last row uses a separate style class from the other rows.
        row.getStyleClass().add(isLast ? "stats-row-last" : "stats-row");
        row.setAlignment(Pos.CENTER_LEFT);

        Label nameLabel = new Label(labelText);
        nameLabel.setStyle("-fx-text-fill: #64748b; -fx-font-size: 13px;");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        nameLabel.setMaxWidth(Double.MAX_VALUE);

        Label valueLabel = new Label(val);
        valueLabel.setStyle("-fx-text-fill: #1e293b; -fx-font-size: 14px; -fx-font-weight: bold;");
        valueLabel.setMinWidth(80);
        valueLabel.setAlignment(Pos.CENTER_RIGHT);

        row.getChildren().addAll(nameLabel, valueLabel);
        container.getChildren().add(row);
        // Returns 1 so callers can tell whether any row was shown.
        return 1;
    }

    @FXML
    private void handleVouchersClick(MouseEvent event) {
        VBox tableWrapper = new VBox();
        tableWrapper.getStyleClass().add("stats-table-container");
        tableWrapper.setMaxWidth(380);

        // Header
        HBox header = new HBox();
        header.getStyleClass().add("stats-header");
        header.setAlignment(Pos.CENTER_LEFT);

        Label typeHeader = new Label("Voucher Type");
        typeHeader.getStyleClass().add("stats-header-label");
        HBox.setHgrow(typeHeader, Priority.ALWAYS);
        typeHeader.setMaxWidth(Double.MAX_VALUE);

        Label countHeader = new Label("Count");
        countHeader.getStyleClass().add("stats-header-label");
        countHeader.setMinWidth(80);
        countHeader.setAlignment(Pos.CENTER_RIGHT);

        header.getChildren().addAll(typeHeader, countHeader);
        tableWrapper.getChildren().add(header);

        // Body container
        VBox rowsContainer = new VBox();
        // Voucher types arrive as one comma-separated string; each type's count is stored under
        // statsVouchersType_ followed by the entry as written, untrimmed.
        String typeListStr = com.pridevio.connector.context.AppSession.getString("statsVouchersTypesList");
        int totalItems = 0;

        if (typeListStr != null && !typeListStr.isEmpty()) {
            String[] types = typeListStr.split(",");
            // Sorted in natural String order, which is case-sensitive. Example: Sales,Payment
            // sorts to Payment, Sales; keys statsVouchersType_Payment and statsVouchersType_Sales
            // are read, and the Sales row is passed isLast.
            java.util.Arrays.sort(types);

            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                String key = "statsVouchersType_" + type;
                boolean isLast = (i == types.length - 1);
                totalItems += addStatRow(rowsContainer, type, key, isLast);
            }
        }

        if (totalItems == 0) {
            AlertUtils.showInfo("Detailed Voucher Statistics", "No vouchers synced yet.");
        } else {
            tableWrapper.getChildren().add(rowsContainer);
            AlertUtils.showCustom("Detailed Voucher Statistics", tableWrapper);
        }
    }

    @FXML
    private void handleErrorsClick(MouseEvent event) {
        // The error history comes from SyncManager; an empty list shows a plain alert instead of
        // the list.
        java.util.List<String> errors = SyncManager.getErrorHistory();
        if (errors.isEmpty()) {
            AlertUtils.showInfo("Session Errors", "No errors captured in this session.");
            return;
        }

        VBox container = new VBox(10);
        container.setPrefWidth(450);
        container.getStyleClass().add("stats-table-container");

        Label header = new Label("Recent Errors (Session)");
        header.getStyleClass().add("stats-header-label");
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-padding: 0 0 10 0;");
        container.getChildren().add(header);

        // Adds one wrapped, trimmed label per entry, in list order.
        for (String err : errors) {
            Label errLabel = new Label(err.trim());
            errLabel.setWrapText(true);
            errLabel.setStyle("-fx-text-fill: #dc2626; -fx-font-family: 'Consolas'; -fx-font-size: 12px; " +
                    "-fx-padding: 5; -fx-background-color: #fef2f2; -fx-background-radius: 4;");
            errLabel.setMaxWidth(Double.MAX_VALUE);
            container.getChildren().add(errLabel);
        }

        AlertUtils.showCustom("Sync Error Details", container);
    }
}
