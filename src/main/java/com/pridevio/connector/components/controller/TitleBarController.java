/*
 * Drives a window without native decorations and keeps the maximised state in AppState, saving it
 * after each toggle. Maximising bypasses the window manager: it records the current bounds, sets
 * isMaximizedManual and sizes the stage to its screen's visual bounds. Restoring clears the flag
 * and puts the recorded bounds back. Dragging keeps the offset recorded on mouse press between the
 * cursor and the window corner.
 */
package com.pridevio.connector.components.controller;

import com.pridevio.connector.util.AppState;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The title bar of the undecorated window: drag to move, minimise, maximise/restore (remembered), close to tray.
 */
public class TitleBarController {

    @FXML private HBox titleBar;
    @FXML private FontIcon maximizeIcon;

    /**
     * Cursor position inside the window, set on press. A press at screen (500,300) on a window at
     * (400,250) stores (100,50), and each drag places the corner at cursor minus that offset.
     */
    private double dragX;
    private double dragY;

    @FXML
    public void initialize() {
        updateMaximizeIcon();
        // A window maximised at start (MainApp) is maximised by the window manager, which drops it again when a
        // modal alert opens; while the remembered state says maximised, fill the screen again.
        titleBar.sceneProperty().addListener((obs, old, scene) -> Platform.runLater(() -> {
            // The scene listener may fire again for the same stage. The putIfAbsent marker in the
            // stage's properties makes sure the maximised listener is added only once per stage.
            if (scene != null && scene.getWindow() instanceof Stage stage
                    && stage.getProperties().putIfAbsent(TitleBarController.class, true) == null) {
                stage.maximizedProperty().addListener((o, was, maximized) -> {
                    if (!maximized && AppState.isMaximizedManual) Platform.runLater(() -> fillScreen(stage));
                });
            }
        }));
    }

    private Stage stage() {
        return (Stage) titleBar.getScene().getWindow();
    }

    @FXML
    private void handlePressed(MouseEvent e) {
        dragX = e.getScreenX() - stage().getX();
        dragY = e.getScreenY() - stage().getY();
    }

    @FXML
    private void handleDragged(MouseEvent e) {
        // A maximised or screen-filling window does not move when dragged.
        if (AppState.isMaximizedManual || stage().isMaximized()) return;
        stage().setX(e.getScreenX() - dragX);
        stage().setY(e.getScreenY() - dragY);
    }

    @FXML
    private void handleMinimize() {
        stage().setIconified(true);
    }

    @FXML
    private void handleMaximize() {
        Stage stage = stage();
        if (AppState.isMaximizedManual || stage.isMaximized()) {
            AppState.isMaximizedManual = false;
            stage.setMaximized(false);
            // Saved bounds are applied only if a positive size was recorded. Otherwise the stage
            // keeps whatever size setMaximized(false) leaves.
            if (AppState.lastWidth > 0 && AppState.lastHeight > 0) {
                stage.setX(AppState.lastX);
                stage.setY(AppState.lastY);
                stage.setWidth(AppState.lastWidth);
                stage.setHeight(AppState.lastHeight);
            }
        } else {
            // The bounds are saved before filling the screen so that the next toggle can restore
            // them.
            AppState.lastX = stage.getX();
            AppState.lastY = stage.getY();
            AppState.lastWidth = stage.getWidth();
            AppState.lastHeight = stage.getHeight();
            AppState.isMaximizedManual = true;
            fillScreen(stage);
        }
        updateMaximizeIcon();
        AppState.saveState();
    }

    private static void fillScreen(Stage stage) {
        // Uses the first screen the window overlaps, or the primary screen if there is none.
        // Visual bounds leave out areas reserved by the system, such as a taskbar.
        Rectangle2D screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(),
                stage.getHeight()).stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
        stage.setX(screen.getMinX());
        stage.setY(screen.getMinY());
        stage.setWidth(screen.getWidth());
        stage.setHeight(screen.getHeight());
    }

    @FXML
    private void handleClose() {
        // MainApp consumes the request and hides the window to the tray
        stage().fireEvent(new WindowEvent(stage(), WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    private void updateMaximizeIcon() {
        // The icon follows only the remembered flag, not stage.isMaximized().
        maximizeIcon.setIconLiteral(AppState.isMaximizedManual ? "bi-fullscreen-exit" : "bi-fullscreen");
    }
}
