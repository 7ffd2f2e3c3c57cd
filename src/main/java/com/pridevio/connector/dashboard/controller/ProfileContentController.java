/*
 * Loads the logged-in user's name, email and phone into three text fields. initialize reads userId
 * from the session and fetches the user record on a background thread. A non-null JSON reply is
 * applied on the FX thread by updateUI, while failures are only logged and leave the fields as
 * loaded.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class ProfileContentController {

    @FXML private TextField nameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;

    @FXML
    public void initialize() {
        // Loading happens only when FXML injected the name field.
        if (nameField != null) {
            loadUserDetails();
        }
    }

    private void loadUserDetails() {
        String userId = AppSession.getString("userId");
        // Without a userId no request is made, and the fields keep their FXML content.
        if (userId == null) {
            System.err.println("User ID not found in session. Please log in again.");
            return;
        }

        new Thread(() -> {
            try {
                String url = ApiEndpoints.getUserEndpoint(userId);
                JsonNode userData = ApiExecutor.get(url);

                if (userData != null) {
                    Platform.runLater(() -> updateUI(userData));
                }
            } catch (Exception e) {
                System.err.println("Error fetching user details: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    private void updateUI(JsonNode userData) {
        try {
            // An absent key or a JSON null shows "N/A". Example: {"name":"A"} fills the email and
            // phone fields with "N/A".
            String fullName = userData.path("name").asText("N/A");
            String email = userData.path("email").asText("N/A");
            String phone = userData.path("phone").asText("N/A");

            nameField.setText(fullName);
            emailField.setText(email);
            phoneField.setText(phone);

        } catch (Exception e) {
            System.err.println("Failed to populate fields: " + e.getMessage());
        }
    }
}
