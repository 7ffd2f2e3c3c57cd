/*
 * Shows the version string from VersionUtil and opens the privacy policy or terms page inside the
 * sidebar's web view.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.util.VersionUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class FooterController {

    @FXML
    private Label versionLabel;

    @FXML
    public void initialize() {
        versionLabel.setText(VersionUtil.getFullVersionString());
    }

    @FXML
    private void handlePrivacyPolicy() {
        // The click does nothing when no SidebarController instance is available.
        if (SidebarController.getInstance() != null) {
            SidebarController.getInstance().loadWebView("Privacy Policy", "https://vendor.example/privacypolicy");
        }
    }

    @FXML
    private void handleTermsOfUse() {
        if (SidebarController.getInstance() != null) {
            SidebarController.getInstance().loadWebView("Terms of Use", "https://vendor.example/termsconditions");
        }
    }
}
