/*
 * Wraps a PasswordField and an error line in a VBox and exposes the field's text and a read-only
 * validity flag computed from it. A binding recomputes validity on every text change. The error
 * line changes only through markError and clearError, so the caller decides when an error is
 * shown.
 */
package com.pridevio.connector.components.controller;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * A password input with an error line below it; valid while its text meets the password rules
 * (lower and upper case letter, digit, special character, at least 8 characters).
 */
public class ValidatedTextField extends VBox {

    private final PasswordField textField = new PasswordField();
    private final Label errorLabel = new Label();
    private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper();

    public ValidatedTextField() {
        // 4 pixels of spacing between the field and the error line.
        super(4);
        getStyleClass().add("validated-text-field");
        errorLabel.getStyleClass().add("field-error-label");
        errorLabel.setWrapText(true);
        errorLabel.setVisible(false);
        // Binding managed to visible makes a hidden error line take no layout space.
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());
        valid.bind(Bindings.createBooleanBinding(() -> {
            // Null text is treated as empty, which fails every rule.
            String p = textField.getText() == null ? "" : textField.getText();
            // matches tests the whole string, so each pattern wraps its character class in .* to
            // find it anywhere. [\W_] counts any non-word character or an underscore as special.
            // For example, Abcdef1! is valid, while Abcdefg1 fails the special-character rule.
            return p.matches(".*[a-z].*") && p.matches(".*[A-Z].*") && p.matches(".*[0-9].*")
                    && p.matches(".*[\\W_].*") && p.length() >= 8;
        }, textField.textProperty()));
        getChildren().addAll(textField, errorLabel);
    }

    public TextField getTextField() { return textField; }
    public StringProperty textProperty() { return textField.textProperty(); }
    public String getText() { return textField.getText(); }
    public ReadOnlyBooleanProperty validProperty() { return valid.getReadOnlyProperty(); }
    public BooleanProperty errorLabelVisibleProperty() { return errorLabel.visibleProperty(); }
    public String getPromptText() { return textField.getPromptText(); }
    public void setPromptText(String text) { textField.setPromptText(text); }

    public void markError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        // The contains check stops repeated markError calls from stacking duplicate error classes.
        if (!textField.getStyleClass().contains("error")) textField.getStyleClass().add("error");
    }

    public void clearError() {
        errorLabel.setVisible(false);
        textField.getStyleClass().remove("error");
    }
}
