/*
 * Runs the dashboard's top bar: it sets the page title and shows the refresh button only on the
 * companies page, polls Tally and internet connectivity, and switches the colour theme for the
 * whole dashboard. initialize publishes the instance through a static field and starts a single
 * daemon scheduler that checks connectivity every 15 seconds. Each check runs on that scheduler
 * thread and hands the two results to the FX thread through Platform.runLater, which updates the
 * icons and tooltips and raises an alert when the internet state changes. stopStatusMonitor ends
 * the polling for good.
 */
package com.pridevio.connector.dashboard.controller;

import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.util.ConnectivityManager;
import com.pridevio.connector.util.ThemeManager;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;

import org.kordamp.ikonli.javafx.FontIcon;

public class NavbarController {

    @FXML
    private Label pageTitle;
    @FXML
    private Button themeBtn;
    @FXML
    private Button tallyStatusBtn;
    @FXML
    private FontIcon tallyStatusIcon;
    @FXML
    private Button internetStatusBtn;
    @FXML
    private FontIcon internetStatusIcon;
    @FXML
    private Button refreshBtn;

    /**
     * Assigned in initialize, so it holds the most recently loaded navbar and stays null until
     * FXML loading has run.
     */
    private static NavbarController instance;

    /**
     * Starting at true means a first check that finds no internet raises the "lost" alert, while a
     * first successful check stays silent. It is only read and written inside runLater, so only on
     * the FX thread.
     */
    private boolean lastInternetStatus = true;

    /**
     * With a single daemon thread, checks run one at a time and the thread does not keep the JVM
     * alive if the monitor is never stopped.
     */
    private final java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

    @FXML
    public void initialize() {
        // Registered before monitoring starts, so other controllers can reach this navbar through
        // getInstance once FXML loading is done.
        instance = this;
        startStatusMonitor();
    }

    public static NavbarController getInstance() {
        return instance;
    }

    public void setPageTitle(String title) {
        if (pageTitle != null) {
            pageTitle.setText(title);

            // Toggle Refresh button visibility based on page
            if (refreshBtn != null) {
                // Example: "Companies" lowercases to "companies", so the button is shown;
                // "Profile" or a null title hides it. setManaged(false) also frees its layout
                // space.
                boolean show = title != null && title.toLowerCase().contains("companies");
                refreshBtn.setVisible(show);
                refreshBtn.setManaged(show);
            }
        }
    }

    /**
     * A zero delay runs the first check at once. With fixed rate on one thread, a check longer
     * than 15 seconds delays the next one rather than overlapping it, and an exception thrown from
     * refreshStatus cancels all later runs.
     */
    private void startStatusMonitor() {
        // Initial check and periodic updates
        scheduler.scheduleAtFixedRate(this::refreshStatus, 0, 15, java.util.concurrent.TimeUnit.SECONDS);
    }

    private void refreshStatus() {
        // pause until authenticated
        if (AppSession.getString("accessToken") == null) {
            // Nothing in the UI changes before login. The scheduler keeps firing, so checks begin
            // on the first tick after an access token appears.
            return;
        }

        // Both checks run here on the scheduler thread, and only the resulting booleans are
        // captured for the UI update.
        boolean tallyOk = ConnectivityManager.isTallyConnected(com.pridevio.connector.util.AppState.tallyIp,
                com.pridevio.connector.util.AppState.tallyPort);
        boolean internetOk = ConnectivityManager.isInternetConnected();

        Platform.runLater(() -> {
            // The Tally icon keeps the same shape and shows its state by colour (green or red).
            // The internet icon switches between wifi and wifi-off, with grey for the failed
            // state.
            updateStatusUI(tallyStatusBtn, tallyStatusIcon, tallyOk, "Tally", "bi-check-circle", "bi-check-circle",
                    "#dc3545");
            updateStatusUI(internetStatusBtn, internetStatusIcon, internetOk, "Internet", "bi-wifi", "bi-wifi-off",
                    "#808080");

            // Notify when the internet connection is lost or restored
            if (lastInternetStatus && !internetOk) {
                com.pridevio.connector.util.AlertUtils.showError("Network Connection Error",
                        "Internet connection lost. Some features may be unavailable until restored.");
            } else if (!lastInternetStatus && internetOk) {
                com.pridevio.connector.util.AlertUtils.showSuccess("Connection Restored",
                        "Internet connection has been successfully restored.");
            }
            lastInternetStatus = internetOk;
        });
    }

    /**
     * Each button must already carry a Tooltip, because getTooltip() is dereferenced without a
     * check.
     */
    private void updateStatusUI(Button btn, FontIcon icon, boolean ok, String label, String iconOk, String iconError,
            String errorColor) {
        if (ok) {
            icon.setIconLiteral(iconOk);
            icon.setIconColor(javafx.scene.paint.Color.web("#28a745")); // Green
            btn.getTooltip().setText(label + " Status: Connected");
        } else {
            icon.setIconLiteral(iconError);
            icon.setIconColor(javafx.scene.paint.Color.web(errorColor));
            btn.getTooltip().setText(label + " Status: Disconnected");
        }
    }

    @FXML
    private void handleRefresh() {
        // The sidebar knows which page is showing, so the refresh is delegated to it. Nothing
        // happens if no sidebar has been loaded.
        if (SidebarController.getInstance() != null) {
            SidebarController.getInstance().refreshCurrentPage();
        }
    }

    @FXML
    private void showThemeMenu() {
        // A fresh menu is built on every click, so no menu state carries over between openings.
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("theme-dropdown");

        MenuItem custom = new MenuItem("Default");
        custom.setGraphic(new FontIcon("bi-palette"));
        custom.setOnAction(e -> applyThemeToAll(ThemeManager.Theme.CUSTOM));

        MenuItem light = new MenuItem("Light");
        light.setGraphic(new FontIcon("bi-sun"));
        light.setOnAction(e -> applyThemeToAll(ThemeManager.Theme.LIGHT));

        MenuItem dark = new MenuItem("Dark");
        dark.setGraphic(new FontIcon("bi-moon"));
        dark.setOnAction(e -> applyThemeToAll(ThemeManager.Theme.DARK));

        contextMenu.getItems().addAll(custom, light, dark);

        // Show menu below the button, shifted to the left
        contextMenu.show(themeBtn, javafx.geometry.Side.BOTTOM, -130, 0);
    }

    /**
     * Order: swap the navbar icon, theme the dashboard root, then apply the theme separately to
     * the page shown in the content pane.
     */
    private void applyThemeToAll(ThemeManager.Theme theme) {
        // Apply to whole dashboard root
        Parent root = themeBtn.getScene().getRoot();

        // Update navbar icon
        updateNavbarIcon(theme);

        // Apply to dashboard
        ThemeManager.applyTheme(root, theme);

        // Apply to current content page
        updateContentPageTheme(root, theme);
    }

    private void updateNavbarIcon(ThemeManager.Theme theme) {
        // The button graphic is replaced by a new 18 px icon whose literal matches the one used by
        // the chosen menu item.
        Platform.runLater(() -> {
            FontIcon icon = new FontIcon();
            icon.setIconSize(18);

            switch (theme) {
                case DARK -> icon.setIconLiteral("bi-moon");
                case LIGHT -> icon.setIconLiteral("bi-sun");
                case CUSTOM -> icon.setIconLiteral("bi-palette");
            }

            themeBtn.setGraphic(icon);
        });
    }

    private void updateContentPageTheme(Parent root, ThemeManager.Theme theme) {
        // lookup searches the whole dashboard for the node with id contentPane, and the cast
        // requires it to be a StackPane. Only its first child counts as the current page, and an
        // empty pane is left alone.
        javafx.scene.layout.StackPane contentPane = (javafx.scene.layout.StackPane) root.lookup("#contentPane");
        if (contentPane != null && !contentPane.getChildren().isEmpty()) {
            Parent currentPage = (Parent) contentPane.getChildren().get(0);
            ThemeManager.applyTheme(currentPage, theme);
        }
    }

    /**
     * shutdownNow interrupts a check in progress and cancels future ones. The executor cannot be
     * restarted, so this navbar never polls again.
     */
    public void stopStatusMonitor() {
        if (scheduler != null) {
            System.out.println("[NavbarController] Stopping status monitor scheduler...");
            scheduler.shutdownNow();
        }
    }
}
