/*
 * Starts the JavaFX application MainApp, passing through the command-line arguments.
 */
package com.pridevio.connector;

import javafx.application.Application;

public class Launcher {

    public static void main(String[] args) {
        Application.launch(MainApp.class, args);
    }
}
