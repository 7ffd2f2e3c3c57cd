/*
 * Drives the change-password dialog: as the user types a new password, a popup of five requirement
 * rows updates its check icons, and the Update button stays disabled until every field is filled,
 * the new password is valid and no request is running. On update, the inputs are checked locally,
 * then a background thread verifies the current password and, only if that succeeds, sends the new
 * one. Every UI change made from that thread is posted back to the FX thread, and success runs the
 * optional callback before the window closes. The mouse handlers let the undecorated window be
 * dragged.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.components.controller.CustomButton;
import com.pridevio.connector.components.controller.ValidatedTextField;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;
import com.pridevio.connector.util.AlertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

public class ResetPasswordController {

    @FXML private StackPane parentContainer;
    @FXML private ValidatedTextField currentPasswordController;
    @FXML private ValidatedTextField newPasswordController;
    @FXML private ValidatedTextField confirmPasswordController;
    @FXML private CustomButton btnUpdate;
    @FXML private VBox passwordValidation, validationArea;
    @FXML private BorderPane rootPane;

    /**
     * Scene-relative point where the last press landed, kept so a drag can move the window without
     * it jumping under the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    // Tracks a running password update so the Update button stays locked
    private final SimpleBooleanProperty isProcessing = new SimpleBooleanProperty(false);

    /**
     * Check icons of the five requirement rows, taken once from the popup's children; if that
     * lookup fails they stay null.
     */
    private FontIcon iconLower, iconUpper, iconNumber, iconSpecial, iconLength;
    private final ResourceBundle bundle = 
            ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");
    /**
     * Optional callback run on the FX thread after a confirmed change, before the window closes;
     * null means nothing extra happens.
     */
    private Runnable onSuccess;

    @FXML
    public void handleMousePressed(MouseEvent event) {
        // Example: a press at scene point (40, 10) then a drag to screen point (500, 300) puts the
        // stage at (460, 290), so the grabbed point stays under the cursor.
        xOffset = event.getSceneX();
        yOffset = event.getSceneY();
    }

    @FXML
    public void handleMouseDragged(MouseEvent event) {
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.setX(event.getScreenX() - xOffset);
        stage.setY(event.getScreenY() - yOffset);
    }

    /**
     * Must be set before the user can press Update, since the success path reads this field only
     * once the request finishes.
     */
    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    @FXML
    public void initialize() {
        // The disable binding below blocks every case this dialog cannot submit, so onUpdate can
        // assume all three fields are non-empty and the new password passed its field's own check.
        setupPasswordPopup();

        // Initial state: Update button disabled if inputs empty, new pass invalid OR currently processing
        btnUpdate.disableProperty().bind(
                currentPasswordController.textProperty().isEmpty()
                        .or(newPasswordController.textProperty().isEmpty())
                        .or(confirmPasswordController.textProperty().isEmpty())
                        .or(newPasswordController.validProperty().not())
                        .or(isProcessing) // Lock button while processing
        );
    }

    @FXML
    private void onUpdate() {
        String currentPass = currentPasswordController.getText();
        String newPass     = newPasswordController.getText();
        String confirmPass = confirmPasswordController.getText();

        // Both checks run before any network call; a mismatch is reported first, so new "a" with
        // confirmation "b" never reaches the same-as-current check.
        if (!newPass.equals(confirmPass)) {
            showError(bundle.getString("reset.password.error.match"));
            return;
        }
        if (currentPass.equals(newPass)) {
            showError(bundle.getString("reset.password.error.different"));
            return;
        }

        // Lock UI immediately
        isProcessing.set(true);
        // This text is only replaced when the window closes; the failure branches below re-enable
        // the button but leave it as is.
        btnUpdate.setText("Processing...");

        // Run API calls on a background thread
        new Thread(() -> {
            try {
                // VERIFY CURRENT PASSWORD
                Map<String, Object> verifyPayload = new HashMap<>();
                verifyPayload.put("currentPassword", currentPass);

                // The current password must verify first; only a response whose integer value is 1
                // leads on to the second call, and anything else, including null, is reported as a
                // wrong password.
                JsonNode verifyRes = ApiExecutor.post(ApiEndpoints.VERIFY_PASSWORD, verifyPayload);

                if (verifyRes != null && verifyRes.asInt() == 1) {

                    // SET NEW PASSWORD
                    Map<String, Object> resetPayload = new HashMap<>();
                    resetPayload.put("newPassword", newPass);

                    JsonNode resetRes = ApiExecutor.post(ApiEndpoints.SET_PASSWORD, resetPayload);

                    // Success is recognised only by this exact message text; a missing "message"
                    // field reads as an empty string and goes to the failure branch.
                    if (resetRes != null && "Password changed successfully".equals(resetRes.path("message").asText())) {
                        // isProcessing is not reset here because the window closes right after the
                        // success message and callback.
                        Platform.runLater(() -> {
                            showInfo(bundle.getString("reset.password.success"));

                            if(onSuccess != null) {
                                onSuccess.run();
                            }

                            close();
                        });
                    } else {
                        Platform.runLater(() -> {
                            isProcessing.set(false);
                            showError("Failed to update password");
                        });
                    }
                } else {
                    Platform.runLater(() -> {
                        isProcessing.set(false);
                        showError("Incorrect current password. Try again.");
                    });
                }

            } catch (Exception e) {
                // Any exception from either call lands here, unlocks the button and shows the
                // exception's message.
                Platform.runLater(() -> {
                    isProcessing.set(false);
                    showError("An error occurred during password reset: " + e.getMessage());
                });
            }
        }).start();
    }

    @FXML private void onCancel() { close(); }

    private void setupPasswordPopup() {
        // Runs the lookup only once and only if the popup has rows; it expects five HBox rows in
        // the order lower, upper, digit, special, length, each with its FontIcon as first child.
        if (iconLower == null && !passwordValidation.getChildren().isEmpty()) {
            try {
                ObservableList<Node> rows = passwordValidation.getChildren();
                iconLower   = (FontIcon) ((HBox) rows.get(0)).getChildren().get(0);
                iconUpper   = (FontIcon) ((HBox) rows.get(1)).getChildren().get(0);
                iconNumber  = (FontIcon) ((HBox) rows.get(2)).getChildren().get(0);
                iconSpecial = (FontIcon) ((HBox) rows.get(3)).getChildren().get(0);
                iconLength  = (FontIcon) ((HBox) rows.get(4)).getChildren().get(0);
            } catch (Exception e) {
                System.err.println("Failed to lookup validation icons: " + e.getMessage());
            }
        }

        var textField = newPasswordController.getTextField();

        // On focus the popup shows only while the password is still incomplete; on blur it always
        // hides, because isFocused is then false.
        textField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            String p = textField.getText() == null ? "" : textField.getText();
            boolean isAllValid = isPasswordValid(p);

            updatePopupState(isFocused && !isAllValid);

            if (isFocused) {
                if (newPasswordController.errorLabelVisibleProperty().get()) {
                    newPasswordController.clearError();
                }
            } else {
                // Leaving the field empty shows no error, so an untouched field is not flagged; a
                // partial password is marked and a full one clears any earlier mark.
                if (!p.isEmpty() && !isAllValid) {
                    newPasswordController.markError("Password does not meet requirements");
                } else if (isAllValid) {
                    newPasswordController.clearError();
                }
            }
        });

        textField.textProperty().addListener((obs, oldVal, password) -> {
            String p = password == null ? "" : password;

            // Each requirement is tested on its own, so "abc" ticks only the lower-case icon and
            // leaves the other four unticked.
            updateIconState(iconLower,   p.matches(".*[a-z].*"));
            updateIconState(iconUpper,   p.matches(".*[A-Z].*"));
            updateIconState(iconNumber,  p.matches(".*[0-9].*"));
            // [\W_] counts any character that is not a letter, digit or underscore, and the
            // underscore too, so "_" or "!" both satisfy this row.
            updateIconState(iconSpecial, p.matches(".*[\\W_].*"));
            updateIconState(iconLength,  p.length() >= 8);

            // While typing in the focused field the popup hides as soon as all five rules pass and
            // returns if an edit breaks one.
            if (textField.isFocused()) {
                boolean isAllValid = isPasswordValid(p);
                updatePopupState(!isAllValid);
            }
        });
    }

    /**
     * Toggling managed on validationArea makes it give up or claim its layout space, not just turn
     * invisible; toFront keeps the popup above siblings in the same parent.
     */
    private void updatePopupState(boolean show) {
        passwordValidation.setVisible(show);
        validationArea.setManaged(show);
        if (show) passwordValidation.toFront();
    }

    /**
     * Same five rules as the icons; for example "Abcdef1!" passes all of them, while "abcdef1!"
     * fails the upper-case rule.
     */
    private boolean isPasswordValid(String p) {
        return p.matches(".*[a-z].*") &&
                p.matches(".*[A-Z].*") &&
                p.matches(".*[0-9].*") &&
                p.matches(".*[\\W_].*") &&
                p.length() >= 8;
    }

    private void updateIconState(FontIcon icon, boolean isValid) {
        if (isValid) {
            icon.setIconLiteral("bi-check-circle-fill");
            // The check keeps the "valid" class from being added twice when several keystrokes in
            // a row satisfy the same rule.
            if (!icon.getParent().getStyleClass().contains("valid")) {
                icon.getParent().getStyleClass().add("valid");
            }
        } else {
            icon.setIconLiteral("bi-circle-fill");
            icon.getParent().getStyleClass().remove("valid");
        }
    }

    private void close() {
        // Both checks guard against a container that is no longer in a scene or window, where
        // close would otherwise throw.
        if (parentContainer.getScene() != null && parentContainer.getScene().getWindow() != null) {
            ((Stage) parentContainer.getScene().getWindow()).close();
        }
    }

    private void showError(String msg) {
        AlertUtils.showError(parentContainer, "Error", msg);
    }

    private void showInfo(String msg) {
        AlertUtils.showSuccess(parentContainer, "Success", msg);
    }
}
