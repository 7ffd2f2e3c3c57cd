package com.pridevio.connector.components.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A dashboard card (card.fxml): a title and a content line. Pages include it with fx:include.
 */
public class CardController {

    @FXML private VBox cardRoot;
    @FXML private Label titleLabel;
    @FXML private Label contentLabel;

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setContent(String content) {
        contentLabel.setText(content);
    }

    public VBox getRoot() {
        return cardRoot;
    }
}
