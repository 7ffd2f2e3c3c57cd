package com.pridevio.connector.util;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Loads dashboard FXML into a new Scene on the given stage.
 */
public class SceneSwitcher {

    /**
     * Loaded once at class initialization for the default locale. If the bundle is missing,
     * SceneSwitcher fails to initialize.
     */
    private static final ResourceBundle bundle =
            ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");

    public static void switchScene(Stage stage, String fxml) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    SceneSwitcher.class.getResource(
                            "/com/pridevio/connector/fxml/dashboard/" + fxml
                    )
            );

            // Inject resource bundle for language support
            loader.setResources(bundle);

            // Preferred window dimensions
            double targetWidth = 950;
            double targetHeight = 710;

            // Get primary screen dimensions
            javafx.geometry.Rectangle2D screenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
            
            // Shrink to at most 90% of the screen if the screen is smaller than the app size
            if (screenBounds.getWidth() < targetWidth || screenBounds.getHeight() < targetHeight) {
                 // Example: on 1366x700 visual bounds, the width stays 950 (90% of 1366 is about
                 // 1229) and the height becomes 630.
                 targetWidth = Math.min(targetWidth, screenBounds.getWidth() * 0.9);
                 targetHeight = Math.min(targetHeight, screenBounds.getHeight() * 0.9);
            }

            double width = targetWidth;
            double height = targetHeight;

            // Preserve current window dimensions if maximized OR manually maximized
            if (stage.isMaximized() || AppState.isMaximizedManual) {
                width = stage.getWidth() > 0 ? stage.getWidth() : targetWidth;
                height = stage.getHeight() > 0 ? stage.getHeight() : targetHeight;
            }

            Scene scene = new Scene(loader.load(), width, height);
            scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

            // Ensure global stylesheet is always loaded
            scene.getStylesheets().add(
                    SceneSwitcher.class.getResource("/com/pridevio/connector/css/dark-theme.css")
                            .toExternalForm()
            );

            // Ensure current theme is applied
            ThemeManager.applyTheme(scene.getRoot(),
                    ThemeManager.getCurrentTheme());

            // Apply safety constraints
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.setMaxWidth(Double.MAX_VALUE);
            stage.setMaxHeight(Double.MAX_VALUE);
            stage.setResizable(true);

            stage.setScene(scene);

            // Center only if not manually maximized
            if (!AppState.isMaximizedManual) {
                stage.centerOnScreen();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Shown without an owner, so the popup attaches to whichever window is showing first.
            javafx.application.Platform.runLater(() -> 
                AlertUtils.showError(
                    "Scene Switch Error", 
                    "Failed to load scene: " + fxml + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage()
                )
            );
        }
    }
}
