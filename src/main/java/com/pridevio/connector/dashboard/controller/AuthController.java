/*
 * Sends the entered credentials to the login endpoint on a background thread named login, with the
 * button disabled in the meantime. A reply with an access token fills AppSession and switches the
 * window to the dashboard scene. Any exception re-enables the button and shows its message in an
 * error alert. UI changes after the request are posted back through Platform.runLater.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;
import com.pridevio.connector.services.AuthService;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.SceneSwitcher;

import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The login view: e-mail and password against the backend; on success the session is stored and the frame opens.
 */
public class AuthController {

    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private Button loginButton;

    @FXML
    private void handleLogin() {
        // The email is trimmed, but the password is sent exactly as typed.
        String email = emailField.getText().trim();
        String password = passwordField.getText();
        loginButton.setDisable(true);

        new Thread(() -> {
            try {
                JsonNode res = ApiExecutor.postWithoutAuth(ApiEndpoints.LOGIN,
                        Map.of("email", email, "password", password));
                // A reply without a non-null accessToken is treated as a failure and takes the
                // same catch path as a network error.
                if (res == null || !res.hasNonNull("accessToken")) {
                    throw new IllegalStateException("The server sent no session. Please try again.");
                }
                AuthService.storeLoginSession(res.get("accessToken").asText(), res.path("roleId").asText());
                AppSession.set(AuthKeys.USER_ID, res.path("userId").asText());
                AppSession.set(AuthKeys.TENANT_ID, res.path("tenantId").asText());
                // asText(email) falls back to the typed email when the reply has no email field. A
                // missing userId or tenantId is stored as an empty string, not removed.
                AppSession.set(AuthKeys.USER_EMAIL, res.path("email").asText(email));
                System.out.println("[AUTH] Logged in as " + email);

                Platform.runLater(() -> SceneSwitcher.switchScene((Stage) loginButton.getScene().getWindow(),
                        "dashboard.fxml"));
            } catch (Exception e) {
                System.err.println("[AUTH] Login failed: " + e.getMessage());
                Platform.runLater(() -> {
                    loginButton.setDisable(false);
                    AlertUtils.showError(loginButton, "Login Failed", e.getMessage());
                });
            }
        }, "login").start();
    }
}
