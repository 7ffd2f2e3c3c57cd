/*
 * Switches JavaFX themes by style class and stores the choice in AppState.syncState, so
 * getCurrentTheme can read it back.
 */
package com.pridevio.connector.util;

import javafx.scene.Parent;

/**
 * Applies a theme by putting its style class on a root node; the stylesheet's theme variants hang on it.
 */
public class ThemeManager {

    public enum Theme {
        LIGHT, DARK, CUSTOM;

        String styleClass() {
            // DARK gives "theme-dark".
            return "theme-" + name().toLowerCase();
        }
    }

    public static void applyTheme(Parent root, Theme theme) {
        applyTheme(root, theme, true);
    }

    public static void applyTheme(Parent root, Theme theme, boolean remember) {
        if (root == null || theme == null) return;
        for (Theme t : Theme.values()) {
            // Each theme's class is removed first, so the previous theme's class is dropped before
            // the new one is added.
            root.getStyleClass().remove(t.styleClass());
        }
        root.getStyleClass().add(theme.styleClass());
        // Saves only when the choice has changed, and never when remember is false.
        if (remember && !theme.name().equals(AppState.syncState.getPreferredTheme())) {
            AppState.syncState.setPreferredTheme(theme.name());
            AppState.saveState();
        }
    }

    public static Theme getCurrentTheme() {
        try {
            // A null or unknown stored name makes valueOf throw, which gives CUSTOM.
            return Theme.valueOf(AppState.syncState.getPreferredTheme());
        } catch (Exception e) {
            return Theme.CUSTOM;
        }
    }
}
