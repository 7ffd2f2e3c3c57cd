/*
 * Lists the companies that TallyService reports beside those already registered with the backend,
 * and lets the user register or delete them. loadCompanies fetches both lists on a worker thread
 * and hands them to displayCompanies on the JavaFX thread, which shows as available only the Tally
 * companies whose lowercased GUID is not among the backend GUIDs. + ADD stores selectedCompany and
 * opens the embedded dialog, whose Done callback builds the payload for ApiService.addCompany.
 * DELETE passes a confirm step, an OTP request and the OTP overlay before
 * ApiService.deleteCompany. Network calls run off the UI thread and post their results back
 * through Platform.runLater.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.Company;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AddCompanyController {

    /**
     * Hosts the OTP overlay that showOtpPopup adds and removes, and is the parent for the confirm
     * and success alerts.
     */
    @FXML
    private StackPane root;

    /**
     * Made visible to reveal the add dialog and hidden by closeDialog; showAlert also places error
     * alerts on it.
     */
    @FXML
    private StackPane dialogOverlay;

    @FXML
    private VBox availableCompaniesContainer;

    @FXML
    private VBox addedCompaniesContainer;

    @FXML
    private Label loadingLabel;

    /**
     * Injected from the nested dialog; initialize and openAddDialogFor both check it for null
     * before use.
     */
    @FXML
    private AddCompanyDialogController addCompanyDialogController;

    /**
     * Set by openAddDialogFor and cleared by closeDialog; handleDialogDone reads it and does
     * nothing while it is null.
     */
    private Company selectedCompany;

    /**
     * The dialog callbacks are wired before the first load, so Done and Cancel clicks reach this
     * controller; loadCompanies returns at once because its work runs on a new thread.
     */
    @FXML
    public void initialize() {
        if (addCompanyDialogController != null) {
            addCompanyDialogController.setOnDoneHandler(this::handleDialogDone);
            addCompanyDialogController.setOnCancelHandler(this::closeDialog);
        }

        loadCompanies();
    }

    @FXML
    private void handleRefresh() {
        loadCompanies();
    }

    // ── Load companies from Tally & Backend ──────────────────────────
    private void loadCompanies() {
        // Set on the FX thread before the worker starts, and replaced only when the runLater block
        // below runs.
        loadingLabel.setText("Loading...");
        new Thread(() -> {
            List<Company> tallyCompanies = new ArrayList<>();
            List<String> addedGuids = new ArrayList<>();
            List<ObjectNode> addedCompaniesList = new ArrayList<>();
            // Remembers a Tally failure so the status text can report it while the backend results
            // still render.
            boolean tallyFailed = false;

            // Fetch from Tally
            try {
                String ip = AppState.tallyIp;
                int port = AppState.tallyPort;
                String xml = TallyService.getCompanies(ip, port);
                tallyCompanies = TallyXmlParser.parseCompanies(xml);
            } catch (Exception e) {
                // On any exception tallyCompanies stays an empty list, so the available column
                // shows its empty message.
                tallyFailed = true;
                System.err.println("[FLOW] Tally fetch failed: " + e.getMessage());
            }

            // Fetch from Backend (always runs, independent of Tally)
            try {
                JsonNode addedNodes = ApiService.getAddedCompanies();
                // A null or empty reply leaves both backend lists empty, which displayCompanies
                // renders as "No companies added yet."
                if (addedNodes != null && !addedNodes.isEmpty()) {                    
                    for (JsonNode node : addedNodes) {
                        // Entries without a guid are skipped completely, so they appear neither in
                        // the added column nor in the GUID filter.
                        if (node.has("guid")) {
                            // GUIDs are lowercased here and in the filter, so the match ignores
                            // case: a backend "ABC-1" hides a Tally company with "abc-1".
                            addedGuids.add(node.get("guid").asText().toLowerCase());
                            // The cast requires each array element to be a JSON object.
                            addedCompaniesList.add((ObjectNode) node);
                        }
                    }
                }
            } catch (Exception e) {
                // Backend failed — Tally companies (if any) will still render
                System.err.println("[FLOW] Backend fetch failed: " + e.getMessage());
            }

            // tallyCompanies and tallyFailed are reassigned above, so final copies are needed for
            // the lambda passed to runLater to capture them.
            final List<Company> finalTallyCompanies = tallyCompanies;
            final List<String> finalAddedGuids = addedGuids;
            final List<ObjectNode> finalAddedCompaniesList = addedCompaniesList;
            final boolean finalTallyFailed = tallyFailed;

            // JavaFX controls may be changed only on the application thread, so rendering and the
            // status text are queued here.
            Platform.runLater(() -> {
                displayCompanies(finalTallyCompanies, finalAddedGuids, finalAddedCompaniesList);
                
                if (finalTallyFailed) {
                    loadingLabel.setText("Synced companies loaded. Tally: Disconnected");
                } else {
                    loadingLabel.setText("");
                }
            });
        }).start();
    }

    /**
     * Separate Tally companies from added (backend) companies using GUID matching.
     * If either list is empty, falls back gracefully.
     */
    private void displayCompanies(List<Company> tallyCompanies, List<String> addedGuids, List<ObjectNode> addedCompaniesList) {
        // Both columns are cleared first, so each reload replaces the cards instead of appending
        // duplicates.
        availableCompaniesContainer.getChildren().clear();
        addedCompaniesContainer.getChildren().clear();

        if (addedCompaniesList.isEmpty()) {
            Label emptyLbl = new Label("No companies added yet.");
            emptyLbl.getStyleClass().add("company-detail");
            addedCompaniesContainer.getChildren().add(emptyLbl);
        } else {
            for (ObjectNode added : addedCompaniesList) {
                HBox card = createAddedCompanyCard(added);
                addedCompaniesContainer.getChildren().add(card);
            }
        }

        // Available = companies in Tally NOT in backend (by GUID)
        List<Company> available = tallyCompanies.stream()
                .filter(c -> {
                    String guid = c.getGuid();
                    // A company with no GUID can never match a backend entry, so it always stays
                    // available.
                    return guid == null || !addedGuids.contains(guid.toLowerCase());
                })
                .toList();

        // This list is empty when the Tally fetch failed, when it returned no companies, or when
        // every company is already added.
        if (available.isEmpty()) {
            Label emptyLbl = new Label("No new companies found in Tally.");
            emptyLbl.getStyleClass().add("company-detail");
            availableCompaniesContainer.getChildren().add(emptyLbl);
        } else {
            for (Company company : available) {
                HBox card = createAvailableCompanyCard(company);
                availableCompaniesContainer.getChildren().add(card);
            }
        }
    }

    // ── Build LEFT side: available company card with [+ ADD] ────────
    private HBox createAvailableCompanyCard(Company company) {
        // The button handler captures this card's own Company, so + ADD opens the dialog for
        // exactly that entry.
        HBox card = new HBox(15);
        card.getStyleClass().add("company-card-available");
        card.setAlignment(Pos.CENTER_LEFT);

        VBox info = new VBox(4);
        Label nameLbl = new Label(company.getName());
        nameLbl.getStyleClass().add("company-name");

        Label detailLbl = new Label("Books From: " + company.getBooksFrom());
        detailLbl.getStyleClass().add("company-detail");
        info.getChildren().addAll(nameLbl, detailLbl);
        // Letting the info box grow pushes the button to the card's right edge.
        HBox.setHgrow(info, Priority.ALWAYS);

        Button addBtn = new Button("+ ADD");
        addBtn.getStyleClass().add("add-company-btn");
        addBtn.setOnAction(event -> openAddDialogFor(company));

        card.getChildren().addAll(info, addBtn);
        return card;
    }

    // ── Build RIGHT side: added company card with [ADDED] badge & [DELETE] ──
    private HBox createAddedCompanyCard(ObjectNode company) {
        HBox card = new HBox(15);
        card.getStyleClass().add("company-card-added");
        card.setAlignment(Pos.CENTER_LEFT);

        VBox info = new VBox(4);
        // The node must have a name field, because only guid is checked when the list is built; a
        // missing field makes get return null and asText fail.
        Label nameLbl = new Label(company.get("name").asText());
        nameLbl.getStyleClass().add("company-name");

        // booksFrom is optional and shows as N/A when it is absent.
        String booksFrom = company.has("booksFrom") ? company.get("booksFrom").asText() : "N/A";
        Label detailLbl = new Label("Books From: " + booksFrom);
        detailLbl.getStyleClass().add("company-registered-detail");
        info.getChildren().addAll(nameLbl, detailLbl);
        HBox.setHgrow(info, Priority.ALWAYS);

        // Status badge and Delete button
        Label statusLbl = new Label("ADDED");
        statusLbl.getStyleClass().add("sync-status-badge");

        Button deleteBtn = new Button("DELETE");
        deleteBtn.getStyleClass().add("delete-company-btn");
        // name and guid are read from the node at click time; guid is present because
        // loadCompanies kept only nodes that have one.
        deleteBtn.setOnAction(event -> 
            handleDeleteCompany(company.get("name").asText(), company.get("guid").asText())
        );

        HBox actions = new HBox(12);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.getChildren().addAll(statusLbl, deleteBtn);

        card.getChildren().addAll(info, actions);
        return card;
    }

    // ── Delete Company Flow (OTP Protected) ──────────────────────────
    private void handleDeleteCompany(String name, String guid) {
        // The OTP goes to the logged-in user's email, so without one the flow stops before any
        // confirmation is shown.
        String email = AppSession.getString(AuthKeys.USER_EMAIL);
        if (email == null || email.isBlank()) {
            showAlert("Error", "User email not found. Please log in again.");
            return;
        }

        // The warning text and the button label come from the messages bundle; getString throws if
        // a key is missing.
        ResourceBundle bundle = ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");
        String warning = bundle.getString("delete.company.warning");
        String confirmBtn = bundle.getString("delete.company.confirm.btn");

        // The runnable passed here is the confirm action: it starts a worker that requests an OTP
        // and, on success, opens the OTP overlay on the FX thread.
        AlertUtils.showConfirm(root, 
            "Delete Company",
            warning,
            confirmBtn,
            "Cancel",
            () -> {
                // Send OTP
                loadingLabel.setText("Sending OTP...");
                new Thread(() -> {
                    try {
                        ApiService.sendOtp(email, true);
                        Platform.runLater(() -> {
                            try {
                                showOtpPopup(email, guid);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showAlert("Error", "Failed to load OTP screen: " + ex.getMessage());
                            }
                        });
                    } catch (Exception e) {
                        Platform.runLater(() -> {
                            loadingLabel.setText("OTP process pending.");

                            // When the backend says an OTP was already sent, the action passed
                            // with the error still opens the OTP overlay, so the code sent earlier
                            // can be entered.
                            if (e.getMessage() != null && e.getMessage().contains("already been sent")) {
                                AlertUtils.showError(root, 
                                    "Error", 
                                    e.getMessage(), 
                                    () -> {
                                        try {
                                            showOtpPopup(email, guid);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                );
                            } else {
                                showAlert("Error", "Failed to send OTP: " + e.getMessage());
                            }
                        });
                    }
                }).start();
            },
            null
        );
    }

    /**
     * Loads the OTP view with the messages bundle and stacks it on root over the current screen. A
     * successful check deletes the company with this guid, and closing removes the overlay.
     * Loading errors are thrown to the callers, which catch them.
     */
    private void showOtpPopup(String email, String guid) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/pridevio/connector/fxml/dashboard/otp.fxml"));
        loader.setResources(ResourceBundle.getBundle("com.pridevio.connector.i18n.messages"));
        Parent otpRoot = loader.load();
        OtpController otpController = loader.getController();

        String maskedEmail = maskEmail(email);
        otpController.setRecipientDetails(email, maskedEmail, true);
        root.getChildren().add(otpRoot);

        otpController.setOnSuccess(() -> {
            performActualDeletion(guid);
        });

        otpController.setOnClose(() -> {
            root.getChildren().remove(otpRoot);
        });
    }

    private String maskEmail(String email) {
        if (email == null || !email.contains("@")) return email;
        int atIndex = email.indexOf("@");
        if (atIndex <= 1) return email;
        return email.substring(0, 1) + "***" + email.substring(atIndex - 1);
    }

    /**
     * Runs the delete on a worker thread. On success both lists reload, which also resets the
     * status label; on failure the label and an error alert report the message.
     */
    private void performActualDeletion(String guid) {
        loadingLabel.setText("Deleting company...");
        new Thread(() -> {
            try {
                ApiService.deleteCompany(guid);
                Platform.runLater(() -> {
                    loadCompanies(); // Refresh the list
                    AlertUtils.showSuccess(root, "Success", "Company deleted successfully.");
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    loadingLabel.setText("Deletion failed.");
                    showAlert("Deletion Failed", e.getMessage());
                });
            }
        }).start();
    }

    // ── Dialog Open / Close ──────────────────────────────────────────
    private void openAddDialogFor(Company company) {
        // Stored because the dialog's Done callback returns only timezone, month and year, so the
        // company details for the payload come from this field.
        selectedCompany = company;
        if (addCompanyDialogController != null) {
            addCompanyDialogController.setCompanyInfo(company);
        }
        dialogOverlay.setVisible(true);
    }

    /**
     * Also registered as the dialog's Cancel handler; clearing selectedCompany turns a later Done
     * into a no-op.
     */
    public void closeDialog() {
        dialogOverlay.setVisible(false);
        selectedCompany = null;
    }

    // ── Submit to Backend ────────────────────────────────────────────
    private void handleDialogDone(String timezone, String month, int year) {
        if (selectedCompany == null) return;

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode payload = mapper.createObjectNode();
        
        // Mapping Company fields to Payload
        payload.put("name", selectedCompany.getName());
        payload.put("guid", selectedCompany.getGuid());
        payload.put("booksFrom", selectedCompany.getBooksFrom());
        payload.put("gstin", selectedCompany.getGstin());
        payload.put("timezone", timezone); // From Dialog
        payload.put("pan", selectedCompany.getPan());
        payload.put("phone", selectedCompany.getPhone());
        payload.put("financialYear", year); // From Dialog
        payload.put("financialYearFrom", selectedCompany.getFinancialYearFrom());
        payload.put("financialYearTo", selectedCompany.getFinancialYearTo());
        payload.put("lastVoucherDate", selectedCompany.getLastVoucherDate());
        payload.put("isSeparateActualBilledQty", selectedCompany.getIsSeparateActualBilledQty());
        payload.put("isDiscountApplicable", selectedCompany.getIsDiscountApplicable());
        payload.put("isCostCenterOn", selectedCompany.getIsCostCenterOn());
        payload.put("isInventoryOn", selectedCompany.getIsInventoryOn());
        payload.put("isAccountingOn", selectedCompany.getIsAccountingOn());
        payload.put("isPayrollOn", selectedCompany.getIsPayrollOn());
        payload.put("cinNumber", selectedCompany.getCinNumber());
        payload.put("isBillWiseOn", selectedCompany.getIsBillWiseOn());
        payload.put("isBatchesOn", selectedCompany.getIsBatchesOn());
        payload.put("baseCurrency", selectedCompany.getBaseCurrency());
        payload.put("address", selectedCompany.getAddress());
        payload.put("email", selectedCompany.getEmail());
        payload.put("state", selectedCompany.getState());
        payload.put("mobile", selectedCompany.getMobile());
        // Company timezone only as a fallback when none was picked in the dialog
        if (timezone == null) {
            payload.put("timezone", selectedCompany.getTimezone());
        }
        
        payload.put("tallyProductVersion", selectedCompany.getTallyProductVersion());
        payload.put("tallyProductName", selectedCompany.getTallyProductName());
        payload.put("formalName", selectedCompany.getFormalName());
        
        // isDeleted is sent as false when the Company holds no value.
        if (selectedCompany.getIsDeleted() != null) {
            payload.put("isDeleted", selectedCompany.getIsDeleted());
        } else {
            payload.put("isDeleted", false);
        }

        System.out.println("[FLOW] Starting company addition for: " + selectedCompany.getName());
        loadingLabel.setText("Adding company...");
        
        // The add request runs off the FX thread; on success the dialog closes and both lists
        // reload to reflect the new registration.
        new Thread(() -> {
            try {
                ApiService.addCompany(payload.toString());
                Platform.runLater(() -> {
                    System.out.println("[FLOW] Company addition successful!");
                    closeDialog();
                    loadCompanies(); // Refresh lists
                });
            } catch (Exception e) {
                System.err.println("[FLOW] Company addition failed: " + e.getMessage());
                Platform.runLater(() -> {
                    loadingLabel.setText("Operation failed.");
                    loadingLabel.getStyleClass().add("loading-error");
                    showAlert("Company Addition Failed", e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Every error alert is placed on dialogOverlay, whichever part of the screen raised it.
     */
    private void showAlert(String title, String message) {
        AlertUtils.showError(dialogOverlay, title, message);
    }
}
