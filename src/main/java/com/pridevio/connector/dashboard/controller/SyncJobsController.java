/*
 * Backs the sync-jobs screen: a status line, progress bar, log area, three summary cards and a
 * full-sync button. Setup shows the log history SyncManager has kept, then registers one listener
 * that, on the FX thread, updates status, progress and log with each SyncStatusInfo and refreshes
 * the cards when a run stops. That listener is removed once the progress bar leaves its scene.
 * Card counts and the detailed tables all read string values from AppSession by key, and a full
 * sync starts only when SyncManager allows it; otherwise a license-specific warning is shown.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.components.controller.CardController;
import com.pridevio.connector.components.controller.CustomButton;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.SyncStatusInfo;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.util.AlertUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SyncJobsController {

    @FXML private Label statusDetailLabel;
    @FXML private ProgressBar syncProgressBar;
    @FXML private CustomButton fullSyncButton;
    @FXML private TextArea syncLogArea;

    /**
     * Held in a field so the exact same instance can be passed to unregisterListener when the view
     * leaves its scene.
     */
    private Consumer<SyncStatusInfo> syncListener;

    /**
     * Injected by FXML's convention for nested controllers of included files, the include's fx:id
     * plus "Controller"; they may be null, hence the checks throughout.
     */
    @FXML private CardController mastersCardController;
    @FXML private CardController vouchersCardController;
    @FXML private CardController errorsCardController;

    @FXML
    public void initialize() {
        statusDetailLabel.setText("Waiting for sync...");
        syncProgressBar.setProgress(0.0);

        updateCards();

        if (fullSyncButton != null) {
            // Reflects a run already in progress when the view opens, before any listener event
            // arrives.
            fullSyncButton.setDisable(SyncManager.isSyncRunning());
        }

        List<String> history = SyncManager.getLogHistory();
        if (!history.isEmpty()) {
            // Entries are joined with no separator added between them.
            StringBuilder sb = new StringBuilder();
            for (String log : history) {
                sb.append(log);
            }
            syncLogArea.setText(sb.toString());
            // Deferred so the scroll to the bottom is applied after this setup code has finished.
            Platform.runLater(() -> syncLogArea.setScrollTop(Double.MAX_VALUE));
        }

        // The listener may be called from a sync thread, so each update is posted to the FX thread
        // as a whole.
        syncListener = info -> Platform.runLater(() -> {
            if (info.isError()) {
                statusDetailLabel.setText("❌ " + info.getStatusMessage());
                statusDetailLabel.setStyle("-fx-text-fill: #dc2626;");
            } else {
                statusDetailLabel.setText(info.getStatusMessage());
                statusDetailLabel.setStyle("-fx-text-fill: #1e293b;");
            }

            syncProgressBar.setProgress(info.getProgress());

            String timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

            if (syncLogArea != null) {
                // Example: at 14:03:07 a non-error update with task name "T" and message "M"
                // appends "[14:03:07] [T] M"; an error update uses " [ERROR] " in place of the
                // task name.
                String prefix = info.isError() ? " [ERROR] " : " [" + info.getTaskName() + "] ";
                syncLogArea.appendText("[" + timestamp + "]" + prefix + info.getStatusMessage() + "\n");
            }

            // Cards are refreshed only when a run reports it is no longer running, not on every
            // progress step.
            if (!info.isRunning()) {
                updateCards();
            }

            if (fullSyncButton != null) {
                // The button follows each update, so it is disabled for the whole run and enabled
                // again by the first update with isRunning false.
                fullSyncButton.setDisable(info.isRunning());
            }
        });

        SyncManager.registerListener(syncListener);

        syncProgressBar.sceneProperty().addListener((obs, oldScene, newScene) -> {
            // Removing the listener when the view leaves its scene stops later sync events from
            // writing to controls that are no longer shown.
            if (newScene == null) SyncManager.unregisterListener(syncListener);
        });

        // Click handlers are attached to each card's root in code, and only when both the card
        // controller and its root exist.
        if (mastersCardController != null && mastersCardController.getRoot() != null) {
            mastersCardController.getRoot().setOnMouseClicked(this::handleMastersClick);
        }
        if (vouchersCardController != null && vouchersCardController.getRoot() != null) {
            vouchersCardController.getRoot().setOnMouseClicked(this::handleVouchersClick);
        }
        if (errorsCardController != null && errorsCardController.getRoot() != null) {
            errorsCardController.getRoot().setOnMouseClicked(this::handleErrorsClick);
        }
    }

    private void updateCards() {
        // A key with no value, null, shows as "0" on its card.
        String masters = AppSession.getString("statsMasters");
        String vouchers = AppSession.getString("statsVouchers");
        String errors = AppSession.getString("statsErrors");

        if (mastersCardController != null) {
            mastersCardController.setTitle("Masters");
            mastersCardController.setContent(masters != null ? masters : "0");
        }
        if (vouchersCardController != null) {
            vouchersCardController.setTitle("Vouchers");
            vouchersCardController.setContent(vouchers != null ? vouchers : "0");
        }
        if (errorsCardController != null) {
            errorsCardController.setTitle("Errors");
            errorsCardController.setContent(errors != null ? errors : "0");
        }
    }

    @FXML
    private void handleMastersClick(MouseEvent event) {
        // Builds a two-column Category/Count table capped at 380 pixels and shows it in a custom
        // alert, or a plain info alert when no category has a count.
        VBox tableWrapper = new VBox();
        tableWrapper.getStyleClass().add("stats-table-container");
        tableWrapper.setMaxWidth(380);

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

        VBox rowsContainer = new VBox();
        int rowCount = 0;

        // rowCount counts only rows actually added, so it stays 0 when every key is null or "0".
        rowCount += addStatRow(rowsContainer, "Groups", "statsMastersGroups", false);
        rowCount += addStatRow(rowsContainer, "Ledgers", "statsMastersLedgers", false);
        rowCount += addStatRow(rowsContainer, "Stock Items", "statsMastersStockItems", false);
        rowCount += addStatRow(rowsContainer, "Units", "statsMastersUnits", false);
        rowCount += addStatRow(rowsContainer, "Godowns", "statsMastersGodowns", false);
        rowCount += addStatRow(rowsContainer, "Stock Groups", "statsMastersStockGroups", false);
        rowCount += addStatRow(rowsContainer, "Stock Categories", "statsMastersStockCategories", false);
        rowCount += addStatRow(rowsContainer, "Cost Centres", "statsMastersCostCentres", false);
        rowCount += addStatRow(rowsContainer, "Voucher Types", "statsMastersVoucherTypes", false);
        // Only the Tax Units row gets the "last" style, and only if its count is non-zero.
        rowCount += addStatRow(rowsContainer, "Tax Units", "statsMastersTaxUnits", true);

        if (rowCount == 0) {
            AlertUtils.showInfo("Detailed Sync Statistics", "No masters synced yet.");
        } else {
            tableWrapper.getChildren().add(rowsContainer);
            AlertUtils.showCustom("Detailed Sync Statistics", tableWrapper);
        }
    }

    /**
     * Adds one name/count row and returns 1 when the session value is non-null and not exactly
     * "0"; otherwise adds nothing and returns 0, so callers sum the results to count visible rows.
     */
    private int addStatRow(VBox container, String labelText, String key, boolean isLast) {
        String val = AppSession.getString(key);
        // The comparison is on text, so values such as "00" or "0.0" still produce a row.
        if (val != null && !val.equals("0")) {
            HBox row = new HBox();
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
            return 1;
        }
        return 0;
    }

    @FXML
    private void handleVouchersClick(MouseEvent event) {
        VBox tableWrapper = new VBox();
        tableWrapper.getStyleClass().add("stats-table-container");
        tableWrapper.setMaxWidth(380);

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

        VBox rowsContainer = new VBox();
        // The session holds a comma-separated list of voucher type names, each with its own count
        // under "statsVouchersType_" plus the name.
        String typeListStr = AppSession.getString("statsVouchersTypesList");
        int rowCount = 0;

        if (typeListStr != null && !typeListStr.isEmpty()) {
            // Example: "Sales,Payment" sorts to Payment then Sales, reading keys
            // statsVouchersType_Payment and statsVouchersType_Sales, with Sales marked last; names
            // are not trimmed, so a space after a comma stays in the key.
            String[] types = typeListStr.split(",");
            Arrays.sort(types);
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                String key = "statsVouchersType_" + type;
                // isLast refers to position in the sorted list, so if the last type's count is
                // zero, no shown row gets the last-row style.
                boolean isLast = (i == types.length - 1);
                rowCount += addStatRow(rowsContainer, type, key, isLast);
            }
        }

        if (rowCount == 0) {
            AlertUtils.showInfo("Detailed Voucher Statistics", "No vouchers synced yet.");
        } else {
            tableWrapper.getChildren().add(rowsContainer);
            AlertUtils.showCustom("Detailed Voucher Statistics", tableWrapper);
        }
    }

    @FXML
    private void handleErrorsClick(MouseEvent event) {
        // An empty history shows an info alert and builds no panel.
        List<String> errors = SyncManager.getErrorHistory();
        if (errors.isEmpty()) {
            AlertUtils.showInfo("Session Errors", "No errors captured in this session.");
            return;
        }

        // Each error becomes its own wrapped, trimmed label under a single header, in the order
        // the history returns them.
        VBox container = new VBox(10);
        container.setPrefWidth(450);
        container.getStyleClass().add("stats-table-container");

        Label header = new Label("Recent Errors (Session)");
        header.getStyleClass().add("stats-header-label");
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-padding: 0 0 10 0;");
        container.getChildren().add(header);

        for (String err : errors) {
            Label errLabel = new Label(err.trim());
            errLabel.setWrapText(true);
            errLabel.setStyle("-fx-text-fill: #dc2626; -fx-font-family: 'Consolas'; -fx-font-size: 12px; -fx-padding: 5; -fx-background-color: #fef2f2; -fx-background-radius: 4;");
            errLabel.setMaxWidth(Double.MAX_VALUE);
            container.getChildren().add(errLabel);
        }

        AlertUtils.showCustom("Sync Error Details", container);
    }

    // ===============================================================
    // Full Sync onClick with License Check
    // ===============================================================
    @FXML
    private void handleFullSyncNow(ActionEvent event) {
        // Check if sync is allowed based on license status
        if (!SyncManager.isSyncAllowed()) {
            // Get license status
            String licenseStatus = AppSession.getString("licenseStatus");
            String blockReason = AppSession.getString("licenseBlockReason");

            // Determine user-friendly message
            String message = getLicensePopupMessage(licenseStatus, blockReason);

            // The warning text depends only on licenseStatus; the sync is not started.
            AlertUtils.showWarning("License Required", message);
            return;
        }

        // The next weekly sync time is updated before the full sync starts, and only on the
        // allowed path.
        SyncManager.updateNextWeeklySyncTime();
        SyncManager.syncFull();
    }

    /**
     * Generate user-friendly popup message based on license status
     */
    private String getLicensePopupMessage(String licenseStatus, String blockReason) {
        // Statuses are matched case-sensitively against the exact literals ("trial", "inactive",
        // "EXPIRED", "NONE"), so "expired", null or any other value falls through to the general
        // verification message.
        StringBuilder message = new StringBuilder();

        // Specific messages for different statuses
        if ("trial".equals(licenseStatus)) {
            message.append("Your free trial has expired.\n\n");
            message.append("To continue using all features:\n");
            message.append("• Visit our web portal to subscribe\n");
            message.append("• Choose a plan that fits your needs\n");
            message.append("• Complete payment to activate immediately\n\n");
            message.append("Web Portal: https://portal.example");

        } else if ("inactive".equals(licenseStatus)) {
            message.append("Your subscription is currently inactive.\n\n");
            message.append("To reactivate your account:\n");
            message.append("• Visit our web portal to manage subscription\n");
            message.append("• Update your payment method\n");
            message.append("• Reactivate your plan instantly\n\n");
            message.append("Web Portal: https://portal.example");

        } else if ("EXPIRED".equals(licenseStatus)) {
            message.append("Your subscription plan has expired.\n\n");
            message.append("To renew your service:\n");
            message.append("• Visit our web portal to renew\n");
            message.append("• Choose to renew or upgrade your plan\n");
            message.append("• Payment activates service immediately\n\n");
            message.append("Web Portal: https://portal.example");

        } else if ("NONE".equals(licenseStatus)) {
            message.append("No active subscription found.\n\n");
            message.append("To get started:\n");
            message.append("• Visit our web portal to view plans\n");
            message.append("• Select and subscribe to a plan\n");
            message.append("• Start using features instantly\n\n");
            message.append("Web Portal: https://portal.example");

        } else {
            // Fallback for unknown status
            message.append("Account verification required.\n\n");
            message.append("Please visit our web portal to:\n");
            message.append("• Verify your account details\n");
            message.append("• Update subscription information\n");
            message.append("• Contact support if needed\n\n");
            message.append("Web Portal: https://portal.example");
        }

        return message.toString();
    }
}
