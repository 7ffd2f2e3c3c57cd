/*
 * Wires the tray menu's two entries to callbacks given through setCallbacks. Each handler first
 * hides the menu's window and then runs its callback, and does nothing more if no callback was
 * set.
 */
package com.pridevio.connector.components.controller;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

/**
 * The tray icon's menu: Open and Exit.
 */
public class TrayMenuController {

    @FXML private VBox menuRoot;

    private Runnable onOpen;
    private Runnable onExit;

    public void setCallbacks(Runnable onOpen, Runnable onExit) {
        this.onOpen = onOpen;
        this.onExit = onExit;
    }

    @FXML
    private void handleOpen() {
        menuRoot.getScene().getWindow().hide();
        if (onOpen != null) onOpen.run();
    }

    @FXML
    private void handleExit() {
        menuRoot.getScene().getWindow().hide();
        if (onExit != null) onExit.run();
    }
}
