/*
 * Fills an alert card from a type, a title and an optional message, and forwards the OK and Cancel
 * clicks to callbacks set by whoever shows the popup. The cancel button and custom content stay as
 * the FXML left them unless withCancelButton or setCustomContent reveals them. A click does
 * nothing while no callback is set.
 */
package com.pridevio.connector.components.controller;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The overlay popup that AlertUtils shows: icon, title, message or custom content, OK and optional Cancel.
 */
public class AlertPopupController {

    /**
     * Each constant carries its icon literal. Its lowercased name also forms the card's style
     * class, so WARNING gives alert-warning.
     */
    public enum AlertType {
        ERROR("bi-x-circle-fill"),
        SUCCESS("bi-check-circle-fill"),
        INFO("bi-info-circle-fill"),
        WARNING("bi-exclamation-triangle-fill"),
        CONFIRM("bi-question-circle-fill");

        private final String icon;

        AlertType(String icon) {
            this.icon = icon;
        }
    }

    @FXML private VBox alertCard;
    @FXML private FontIcon alertIcon;
    @FXML private Label titleLabel;
    @FXML private Label messageLabel;
    @FXML private VBox contentBox;
    @FXML private Button okButton;
    @FXML private Button cancelButton;

    private Runnable onOk;
    private Runnable onCancel;

    public void setup(AlertType type, String title, String message) {
        alertIcon.setIconLiteral(type.icon);
        // The class is added, not replaced, so calling setup twice leaves both alert classes on
        // the card.
        alertCard.getStyleClass().add("alert-" + type.name().toLowerCase());
        titleLabel.setText(title);
        messageLabel.setText(message);
        // A null message hides the label, and setManaged(false) also frees its space in the
        // layout.
        messageLabel.setVisible(message != null);
        messageLabel.setManaged(message != null);
    }

    public void withCancelButton(String cancelLabel, String okLabel) {
        cancelButton.setText(cancelLabel);
        cancelButton.setVisible(true);
        cancelButton.setManaged(true);
        okButton.setText(okLabel);
    }

    public void setCustomContent(Node content) {
        // setAll replaces earlier content, so only the last node passed is shown.
        contentBox.getChildren().setAll(content);
        contentBox.setVisible(true);
        contentBox.setManaged(true);
    }

    public void setOnOk(Runnable onOk) {
        this.onOk = onOk;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @FXML
    private void handleOk() {
        if (onOk != null) onOk.run();
    }

    @FXML
    private void handleCancel() {
        if (onCancel != null) onCancel.run();
    }
}
