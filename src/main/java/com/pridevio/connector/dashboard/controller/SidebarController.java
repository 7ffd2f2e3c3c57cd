/*
 * Loads dashboard pages from FXML into one content pane and keeps a reload action for whatever is
 * shown, so refreshCurrentPage can rebuild it. The most recently initialised instance is kept in a
 * static field for other controllers. Each page load sets the navbar title from the message bundle
 * and marks the matching sidebar entry active. The profile button opens a transparent popup that
 * closes when it loses focus.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.ThemeManager;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The dashboard frame: side menu, pages in the content pane, the profile popup.
 */
public class SidebarController {

    /**
     * Classpath folder that page names are resolved against, so sync-jobs.fxml becomes this path
     * plus sync-jobs.fxml.
     */
    private static final String PAGES = "/com/pridevio/connector/fxml/dashboard/";

    @FXML private VBox sidebar;
    @FXML private StackPane contentPane;
    @FXML private Button profileBtn;

    private static SidebarController instance;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");
    private Runnable currentPage;

    @FXML
    public void initialize() {
        instance = this;
        loadPage(AppState.initialView);
    }

    public static SidebarController getInstance() {
        return instance;
    }

    public VBox getSidebar() {
        return sidebar;
    }

    @FXML
    private void handleMenu(ActionEvent e) {
        // Menu buttons carry their page file name in userData.
        loadPage((String) ((Node) e.getSource()).getUserData());
    }

    public void loadPage(String fxml) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(PAGES + fxml), bundle);
            Parent page = loader.load();
            ThemeManager.applyTheme(page, ThemeManager.getCurrentTheme(), false);
            // The key is page. followed by the file name without .fxml, so add-company.fxml looks
            // up page.add-company. A missing key gives an empty title.
            String key = "page." + fxml.replace(".fxml", "");
            // The reload lambda captures fxml, so a refresh loads the FXML again into a new node
            // instead of reusing this one.
            show(page, bundle.containsKey(key) ? bundle.getString(key) : "", () -> loadPage(fxml));
            for (Node n : sidebar.getChildren()) {
                n.getStyleClass().remove("active");
                // The active class is removed from every entry and added back only where userData
                // equals the page file.
                if (fxml.equals(n.getUserData())) n.getStyleClass().add("active");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtils.showError(contentPane, "Page Load Error", "Could not load " + fxml + ": " + e.getMessage());
        }
    }

    public void loadTallySetup() {
        loadPage("add-company.fxml");
    }

    public void loadSyncJobs() {
        loadPage("sync-jobs.fxml");
    }

    public void loadWebView(String title, String url) {
        WebView webView = new WebView();
        webView.getEngine().load(url);
        show(webView, title, () -> loadWebView(title, url));
        // No sidebar entry stands for a web page, so every entry loses the active style.
        sidebar.getChildren().forEach(n -> n.getStyleClass().remove("active"));
    }

    public void refreshCurrentPage() {
        if (currentPage != null) currentPage.run();
    }

    private void show(Parent page, String title, Runnable reload) {
        contentPane.getChildren().setAll(page);
        currentPage = reload;
        if (NavbarController.getInstance() != null) {
            NavbarController.getInstance().setPageTitle(title);
        }
    }

    @FXML
    private void handleProfile() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(PAGES + "profile.fxml"), bundle);
            Parent popup = loader.load();
            ThemeManager.applyTheme(popup, ThemeManager.getCurrentTheme(), false);
            ProfileController.setMainController(this);

            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.initOwner(sidebar.getScene().getWindow());
            Scene scene = new Scene(popup, Color.TRANSPARENT);
            scene.getStylesheets().addAll(sidebar.getScene().getStylesheets());
            stage.setScene(scene);
            stage.focusedProperty().addListener((obs, was, focused) -> {
                // Losing focus, for example to the owner window, closes the popup.
                if (!focused) stage.close();
            });

            Bounds b = profileBtn.localToScreen(profileBtn.getBoundsInLocal());
            // The stage is shown before it is positioned so that its height is known. It sits 8 px
            // right of the button with its bottom level with the button's bottom, clamped at 0. A
            // button bottom at 700 and a popup height of 300 give y = 400.
            stage.show();
            stage.setX(b.getMaxX() + 8);
            stage.setY(Math.max(0, b.getMaxY() - stage.getHeight()));
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtils.showError(contentPane, "Page Load Error", "Could not load profile.fxml: " + e.getMessage());
        }
    }
}
