/*
 * Drives the profile popup that opens from the sidebar. When the FXML loads, it fetches the
 * signed-in user's name and email, and the company support contacts, on background threads; the
 * labels are then updated on the JavaFX thread, and the two support fields are filled for later
 * use. The Help and Appearance buttons build fresh context menus on each click: one copies support
 * contacts to the clipboard, the other applies a theme to the owner window and its current page.
 * Navigation actions use the static SidebarController, which must be set through setMainController
 * before the popup is used. These actions open the profile page, a browser handoff link, a modal
 * reset-password dialog, or log out, and most of them close the popup's own stage.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.util.ThemeManager;
import com.pridevio.connector.util.ThemeManager.Theme;

import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class ProfileController {

    @FXML
    private VBox popupRoot;
    @FXML
    private HBox profileHeader;
    @FXML
    private Label userNameLabel;
    @FXML
    private Label userEmailLabel;
    @FXML
    private Label avatarLabel;

    // Injected to capture buttons for context menu alignment
    @FXML
    private Button btnAppearance;
    @FXML
    private Button btnHelp;

    // Support details
    private String supportEmail;
    private String supportPhone;

    /**
     * Static, so every popup instance shares the sidebar set by setMainController; while it is
     * null, the header, purchase and upgrade handlers do nothing and leave the popup open.
     */
    private static SidebarController mainController;
    /**
     * The same bundle is handed to the reset-password FXML loader, so the dialog and this popup
     * resolve keys from one source.
     */
    private final ResourceBundle bundle = ResourceBundle
            .getBundle("com.pridevio.connector.i18n.messages");

    public static void setMainController(SidebarController controller) {
        mainController = controller;
    }

    @FXML
    public void initialize() {
        if (userNameLabel != null) {
            fetchQuickProfile();
        }
        fetchCompanyDetails();
    }

    private void fetchQuickProfile() {
        // With no userId in the session, no request is made and the labels keep whatever text the
        // FXML gave them.
        String userId = AppSession.getString("userId");

        if (userId == null) {
            return;
        }

        new Thread(() -> {
            try {
                String url = ApiEndpoints.getUserEndpoint(userId);
                JsonNode userData = com.pridevio.connector.network.ApiExecutor.get(url);

                if (userData != null) {
                    // Missing JSON fields fall back to "User" and "No Email", so a response
                    // without a name still yields initials "U".
                    String fullName = userData.path("name").asText("User");
                    String email = userData.path("email").asText("No Email");
                    // Label updates must happen on the JavaFX thread, so the values captured by
                    // the worker are posted there.
                    Platform.runLater(() -> {
                        userNameLabel.setText(fullName);
                        userEmailLabel.setText(email);
                        if (avatarLabel != null) {
                            avatarLabel.setText(getInitials(fullName));
                        }
                    });
                }
            } catch (Exception e) {
                // A failed request is only logged; the labels keep their FXML text.
                System.err.println("Popup fetch failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Takes the first letter of the first two whitespace-separated words: "  mary ann lee " trims
     * and splits to [mary, ann, lee], giving "MA". A single word "mary" gives "M", and a null or
     * blank name gives "?".
     */
    private String getInitials(String name) {
        if (name == null || name.isBlank())
            return "?";
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) {
            return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
        }
        return parts[0].substring(0, 1).toUpperCase();
    }

    @FXML
    public void handleHeaderClick() {
        if (mainController != null) {
            // The page name is resolved by SidebarController; the popup closes only once a main
            // controller exists to navigate.
            mainController.loadPage("profilecontent.fxml");
            closePopup();
        }
    }

    @FXML
    private void handleHelpToggle() {
        // A new menu is built on every click, so support values loaded after the popup opened are
        // picked up the next time it is shown.
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("theme-dropdown");

        // --- Header ---
        CustomMenuItem header = createHeaderItem("HELP");

        // --- Separator ---
        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.getStyleClass().add("popup-separator");

        // --- Contact Items (Email & Phone) ---
        // Fallback to resource bundle values if API data is not yet loaded or null
        String displayEmail = (supportEmail != null && !supportEmail.isBlank()) ? supportEmail
                : bundle.getString("support.email");
        String displayPhone = (supportPhone != null && !supportPhone.isBlank()) ? supportPhone
                : bundle.getString("support.phone");

        // Each copy action captures the already resolved string, so the text copied always matches
        // the text shown in that row.
        CustomMenuItem emailItem = createSupportMenuItem(
                "bi-envelope", displayEmail, () -> copyToClipboard(displayEmail));

        CustomMenuItem phoneItem = createSupportMenuItem(
                "bi-telephone", displayPhone, () -> copyToClipboard(displayPhone));

        // Assemble Menu
        contextMenu.getItems().addAll(header, separator, emailItem, phoneItem);

        // Show adjacent to the Help button
        contextMenu.show(btnHelp, Side.RIGHT, 15, 0);
    }

    @FXML
    private void handleAppearanceToggle() {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("theme-dropdown");

        // The current theme is read once, so exactly the item whose Theme equals it gets the check
        // icon.
        Theme current = ThemeManager.getCurrentTheme();

        // --- Header ---
        CustomMenuItem header = createHeaderItem("APPEARANCE");

        // --- Separator ---
        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.getStyleClass().add("popup-separator");

        // --- Theme Items ---
        CustomMenuItem light = createThemeItem("Light", "bi-sun", Theme.LIGHT, current);
        CustomMenuItem dark = createThemeItem("Dark", "bi-moon", Theme.DARK, current);
        // The item labelled "Default" maps to Theme.CUSTOM; it is added first in the menu even
        // though it is built last.
        CustomMenuItem custom = createThemeItem("Default", "bi-palette", Theme.CUSTOM, current);

        // Assemble Menu
        contextMenu.getItems().addAll(header, separator, custom, light, dark);

        // Show adjacent to the Appearance button
        contextMenu.show(btnAppearance, Side.RIGHT, 15, 0);
    }

    /**
     * Because hideOnClick is false, clicking the title label does not dismiss the menu.
     */
    private CustomMenuItem createHeaderItem(String title) {
        Label label = new Label(title);
        label.getStyleClass().add("sub-title-item");
        label.setPadding(new Insets(10, 15, 5, 15));
        CustomMenuItem item = new CustomMenuItem(label);
        item.setHideOnClick(false);
        return item;
    }

    /**
     * Uses the generic row builder, then marks the selected row by adding "selected-menu-item" to
     * its HBox content, the node returned by getContent.
     */
    private CustomMenuItem createThemeItem(String text, String icon, Theme theme, Theme current) {
        boolean isSelected = (theme == current);
        String rightIcon = isSelected ? "bi-check" : null;
        // Unlike the support rows, theme rows keep the default hide-on-click, so choosing a theme
        // closes the menu.
        CustomMenuItem item = createCustomMenuItem(icon, text, rightIcon, () -> applyThemeAndRefresh(theme));

        if (isSelected) {
            item.getContent().getStyleClass().add("selected-menu-item");
        }
        return item;
    }

    /**
     * Unlike createCustomMenuItem, these rows always show a clipboard icon and stay open after a
     * click.
     */
    private CustomMenuItem createSupportMenuItem(String leftIcon, String text, Runnable action) {
        // Build support item layout: [LeftIcon] [Label] ... [RightIcon (Copy)]
        HBox container = new HBox(12);
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("support-item-container");
        container.setPrefWidth(220);

        FontIcon leftIconNode = new FontIcon(leftIcon);
        leftIconNode.getStyleClass().add("support-icon-left");

        Label label = new Label(text);
        label.getStyleClass().add("support-label");
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);

        FontIcon rightIcon = new FontIcon("bi-clipboard");
        rightIcon.getStyleClass().add("support-icon-right");

        container.getChildren().addAll(leftIconNode, label, rightIcon);

        CustomMenuItem item = new CustomMenuItem(container);
        item.getStyleClass().add("refined-custom-item");
        item.setHideOnClick(false); // Keep menu open for multiple actions/copies

        // Each click copies, then swaps the icon to a check mark for two seconds; each
        // PauseTransition restores the clipboard literal and removes the success style when it
        // finishes.
        item.setOnAction(e -> {
            action.run();
            // Feedback: Change clipboard to check mark temporarily
            rightIcon.setIconLiteral("bi-check2-all");
            rightIcon.getStyleClass().add("copy-success-icon");

            PauseTransition pause = new PauseTransition(Duration.seconds(2));
            pause.setOnFinished(ev -> {
                rightIcon.setIconLiteral("bi-clipboard");
                rightIcon.getStyleClass().remove("copy-success-icon");
            });
            pause.play();
        });

        return item;
    }

    /**
     * When rightIcon is null, the row has only the left icon and the label, which grows to push
     * any right icon to the edge.
     */
    private CustomMenuItem createCustomMenuItem(String leftIcon, String text, String rightIcon, Runnable action) {
        // Build dashboard-styled item layout: [LeftIcon] [Label] ... [RightIcon]
        HBox container = new HBox(12);
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("menu-item-container");
        container.setPadding(new Insets(8, 15, 8, 15));
        container.setPrefWidth(230);

        FontIcon leftIconNode = new FontIcon(leftIcon);
        leftIconNode.getStyleClass().add("menu-icon-left");

        Label label = new Label(text);
        label.getStyleClass().add("menu-label");
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);

        container.getChildren().addAll(leftIconNode, label);

        if (rightIcon != null) {
            FontIcon rightIconNode = new FontIcon(rightIcon);
            rightIconNode.getStyleClass().add("menu-icon-right");
            container.getChildren().add(rightIconNode);
        }

        CustomMenuItem item = new CustomMenuItem(container);
        item.getStyleClass().add("refined-custom-item");
        item.setOnAction(e -> action.run());
        return item;
    }

    private void applyThemeAndRefresh(Theme theme) {
        applyThemeToAll(theme);
    }

    /**
     * Works only while the popup is shown in a Stage; it then themes the owner window's scene root
     * rather than the popup itself, so a popup without an owner changes nothing.
     */
    private void applyThemeToAll(Theme theme) {
        if (popupRoot.getScene() == null || popupRoot.getScene().getWindow() == null) {
            return;
        }

        javafx.stage.Window currentWindow = popupRoot.getScene().getWindow();
        if (!(currentWindow instanceof javafx.stage.Stage popupStage)) {
            return;
        }

        // Identify the owner/main window
        javafx.stage.Window owner = popupStage.getOwner();
        javafx.scene.Parent mainRoot = null;

        if (owner != null && owner.getScene() != null) {
            mainRoot = owner.getScene().getRoot();
        }

        if (mainRoot != null) {
            ThemeManager.applyTheme(mainRoot, theme);

            // Also manually refresh the injected page in contentPane to ensure instant
            // update
            javafx.scene.Node contentPaneNode = mainRoot.lookup("#contentPane");
            if (contentPaneNode instanceof javafx.scene.layout.StackPane contentPane) {
                if (!contentPane.getChildren().isEmpty()) {
                    javafx.scene.Node currentPage = contentPane.getChildren().get(0);
                    if (currentPage instanceof javafx.scene.Parent parent) {
                        ThemeManager.applyTheme(parent, theme);
                    }
                }
            }
        }
    }

    /**
     * The FXML-bound copy handlers resolve the value exactly as handleHelpToggle does, so both
     * routes copy the same text.
     */
    @FXML
    private void copyEmail() {
        // Fallback to resource bundle value if API data is not yet loaded or null
        String displayEmail = (supportEmail != null && !supportEmail.isBlank()) ? supportEmail
                : bundle.getString("support.email");
        copyToClipboard(displayEmail);
    }

    @FXML
    private void copyPhone() {
        // Fallback to resource bundle value if API data is not yet loaded or null
        String displayPhone = (supportPhone != null && !supportPhone.isBlank()) ? supportPhone
                : bundle.getString("support.phone");
        copyToClipboard(displayPhone);
    }

    /**
     * Uses the cached config while CompanyConfigCache reports it valid; otherwise it fetches from
     * the API and caches the result only when it is a JSON array.
     */
    private void fetchCompanyDetails() {
        new Thread(() -> {
            try {
                JsonNode response = null;
                if (com.pridevio.connector.cache.CompanyConfigCache.isCacheValid()) {
                    response = com.pridevio.connector.cache.CompanyConfigCache.readCache();
                } else {
                    response = com.pridevio.connector.network.ApiExecutor.get(ApiEndpoints.COMPANY_CONFIG);
                    if (response != null && response.isArray()) {
                        com.pridevio.connector.cache.CompanyConfigCache.writeCache(response);
                    }
                }
                // A null or non-array result, cached or fresh, leaves both support fields
                // unchanged.
                if (response != null && response.isArray()) {
                    com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                    java.util.List<com.pridevio.connector.dashboard.dto.CompanyConfigDTO> list = mapper.convertValue(
                            response,
                            new com.fasterxml.jackson.core.type.TypeReference<java.util.List<com.pridevio.connector.dashboard.dto.CompanyConfigDTO>>() {
                            });

                    // Duplicate codes keep the later entry: two "email" rows leave the second
                    // value. Codes other than email and phone are ignored, and an absent code sets
                    // its field to null.
                    java.util.Map<String, String> data = list.stream()
                            .collect(java.util.stream.Collectors.toMap(
                                    com.pridevio.connector.dashboard.dto.CompanyConfigDTO::getCode,
                                    com.pridevio.connector.dashboard.dto.CompanyConfigDTO::getValue,
                                    (v1, v2) -> v2));

                    supportEmail = data.get("email");
                    supportPhone = data.get("phone");
                }
            } catch (Exception e) {
                System.err.println("Error loading company config in profile: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Sends the session ids, token and route to the handoff endpoint, then builds the portal link
     * from the returned code. For the route "/BuyPlan", the redirect is encoded as "%2FBuyPlan",
     * so the URL ends "/auth-handoff?code=CODE&redirectUrl=%2FBuyPlan".
     */
    private void performAuthHandoff(String destinationRoute) {
        new Thread(() -> {
            try {
                java.util.Map<String, Object> sessionData = new java.util.HashMap<>();
                sessionData.put("userId", AppSession.get("userId"));
                sessionData.put("tenantId", AppSession.get("tenantId"));
                sessionData.put("roleId", AppSession.get("roleId"));
                sessionData.put("accessToken", AppSession.get("accessToken"));
                sessionData.put("redirectUrl", destinationRoute);

                JsonNode response = com.pridevio.connector.network.ApiExecutor
                        .post(ApiEndpoints.HANDOFF_CREATE, sessionData);

                // A missing response or missing "code" field becomes an exception, caught below
                // and shown as a "Redirect Error" alert.
                if (response == null || !response.has("code")) {
                    throw new Exception("FAILED_TO_CREATE_HANDOFF_CODE");
                }

                String handoffCode = response.get("code").asText();
                String portalUrl = com.pridevio.connector.config.PropertyLoader.get("portal.base.url");
                String encodedRedirect = java.net.URLEncoder.encode(destinationRoute,
                        java.nio.charset.StandardCharsets.UTF_8);

                String authenticatedUrl = portalUrl + "/auth-handoff?code=" + handoffCode + "&redirectUrl="
                        + encodedRedirect;

                Platform.runLater(() -> {
                    try {
                        // Opens the URL with the AWT desktop browser when BROWSE is supported;
                        // otherwise it runs the Windows url.dll protocol handler through rundll32.
                        if (java.awt.Desktop.isDesktopSupported()
                                && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                            java.awt.Desktop.getDesktop().browse(new java.net.URI(authenticatedUrl));
                        } else {
                            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + authenticatedUrl);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    com.pridevio.connector.util.AlertUtils.showError(popupRoot, "Redirect Error",
                            "Failed to create secure link: " + e.getMessage());
                });
            }
        }).start();
    }

    @FXML
    private void handlePurchase() {
        // Requires the sidebar to be attached to a scene; the popup closes at once while the
        // handoff request continues on its own thread.
        if (mainController != null && mainController.getSidebar() != null
                && mainController.getSidebar().getScene() != null) {
            performAuthHandoff("/tenantplanss");
            closePopup();
        }
    }

    @FXML
    private void handleUpgradePlan() {
        if (mainController != null && mainController.getSidebar() != null
                && mainController.getSidebar().getScene() != null) {
            performAuthHandoff("/BuyPlan");
            closePopup();
        }
    }

    /**
     * Opens the reset-password dialog as an undecorated, application-modal stage with a
     * transparent fill, owned by the main window when one is available; a successful reset runs
     * handleLogout.
     */
    @FXML
    private void handleResetPassword() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/pridevio/connector/fxml/dashboard/reset_password.fxml"));
            loader.setResources(bundle);
            javafx.scene.Parent root = loader.load();

            ResetPasswordController controller = loader.getController();
            controller.setOnSuccess(() -> handleLogout());

            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle(bundle.getString("reset.password.title"));
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.initStyle(javafx.stage.StageStyle.UNDECORATED);

            if (mainController != null && mainController.getSidebar() != null
                    && mainController.getSidebar().getScene() != null) {
                stage.initOwner(mainController.getSidebar().getScene().getWindow());
            }

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
            stage.setScene(scene);

            // The dialog's root is themed before show, because it lives in a new scene that no
            // earlier theme call reached.
            Theme currentTheme = ThemeManager.getCurrentTheme();
            ThemeManager.applyTheme(root, currentTheme);

            stage.show();
            closePopup();
        } catch (Exception e) {
            e.printStackTrace();
            com.pridevio.connector.util.AlertUtils.showError(mainController.getSidebar(), "Error",
                    "Could not open Reset Password dialog: " + e.getMessage());
        }
    }

    /**
     * Replaces the whole system clipboard content with one plain string; the JavaFX Clipboard must
     * be used on the FX thread, and every caller runs there.
     */
    private void copyToClipboard(String text) {
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
    }

    /**
     * Logs out only after confirmation while a sync is running; Cancel passes a null action, so
     * nothing happens. The logout itself is also triggered after a successful password reset.
     */
    @FXML
    private void handleLogout() {
        Runnable doLogout = () -> {
            // Asynchronously send logout request to the server and clear session locally
            new Thread(() -> {
                try {
                    try {
                        // The server call runs off the FX thread with no body, and its failure
                        // does not stop the local logout that follows.
                        com.pridevio.connector.network.ApiExecutor.post(ApiEndpoints.LOGOUT, null);
                    } catch (Exception e) {
                        // A failed server logout still ends the session here
                    }
                    com.pridevio.connector.services.AuthService.logout();
                    Platform.runLater(() -> {
                        // The main stage is taken from the sidebar before closePopup runs, and the
                        // auth view then replaces the main scene.
                        javafx.stage.Stage mainStage = (javafx.stage.Stage) mainController.getSidebar().getScene()
                                .getWindow();
                        closePopup();
                        com.pridevio.connector.util.SceneSwitcher.switchScene(mainStage, "auth-view.fxml");
                    });
                } catch (Exception e) {
                    // Logout failures are ignored
                }
            }).start();
        };

        if (com.pridevio.connector.service.SyncManager.isSyncRunning()) {
            com.pridevio.connector.util.AlertUtils.showConfirm(mainController.getSidebar(), "Sync in Progress",
                    "A data synchronization is currently running. Logging out now will force the sync to stop. Continue?",
                    "Logout", "Cancel", doLogout, null);
        } else {
            doLogout.run();
        }
    }

    /**
     * Closing the popup's own stage is a no-op when the popup is not currently shown in a window.
     */
    private void closePopup() {
        if (popupRoot.getScene() != null && popupRoot.getScene().getWindow() != null) {
            javafx.stage.Stage stage = (javafx.stage.Stage) popupRoot.getScene().getWindow();
            stage.close();
        }
    }
}
