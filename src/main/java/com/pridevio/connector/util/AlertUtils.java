/*
 * Shows themed popups built from an FXML layout, with error, success, info, warning, confirm,
 * custom-content and progress variants that all pass through one private show engine. The public
 * overloads find an owner window from a node, or pass none, then choose an AlertType and button
 * labels. The engine rewrites technical error text, moves onto the JavaFX thread when needed,
 * drops duplicate popups, and opens a transparent stage over the owner with OK/Cancel callbacks.
 * The static fields lastMessage, lastShownTime and activeMessages carry the debounce state between
 * calls.
 */
package com.pridevio.connector.util;

import com.pridevio.connector.components.controller.AlertPopupController;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class AlertUtils {

    /**
     * Text of the last popup that got past the debounce checks, of any type. Only the cooldown
     * check for non-ERROR, non-CONFIRM types reads it. It is written only on the FX thread path.
     */
    private static String lastMessage = null;
    /**
     * Time from System.currentTimeMillis when lastMessage was recorded.
     */
    private static long lastShownTime = 0;
    /**
     * Example: an INFO "Saved" shown at t=0 is suppressed if asked for again at t=59999, and shown
     * again at t=60000.
     */
    private static final long COOLDOWN_MS = 60000; // 1 minute cooldown
    /**
     * Texts whose popup is open right now. Each text is added before its stage is built and
     * removed on OK, Cancel or hide. The key is the text alone, so an ERROR and an INFO with equal
     * text count as duplicates.
     */
    private static final Set<String> activeMessages = Collections.synchronizedSet(new HashSet<>());

    // ────────────────────────────────────────────────────────────────────────
    // Public API
    // ────────────────────────────────────────────────────────────────────────

    /** Overlay popup error – stays until OK is clicked. */
    public static void showError(Node node, String title, String message) {
        showError(node, title, message, null);
    }

    /** Overlay popup error with OK callback. */
    public static void showError(Node node, String title, String message, Runnable onOk) {
        // findWindow returns null for a detached node. In that case show uses the first showing
        // window as owner. No cancelLabel is passed, so only an OK button is configured.
        show(findWindow(node), AlertPopupController.AlertType.ERROR, title, message, null, null, onOk, null);
    }

    /** Simple error – no owner node. */
    public static void showError(String title, String message) {
        show(null, AlertPopupController.AlertType.ERROR, title, message, null, null, null, null);
    }

    /** Overlay popup success. */
    public static void showSuccess(Node node, String title, String message) {
        showSuccess(node, title, message, null);
    }

    /** Overlay popup success with callback on OK. */
    public static void showSuccess(Node node, String title, String message, Runnable onOk) {
        show(findWindow(node), AlertPopupController.AlertType.SUCCESS, title, message, null, null, onOk, null);
    }

    /** Simple success – no owner node. */
    public static void showSuccess(String title, String message) {
        show(null, AlertPopupController.AlertType.SUCCESS, title, message, null, null, null, null);
    }

    /** Overlay popup info. */
    public static void showInfo(Node node, String title, String message) {
        show(findWindow(node), AlertPopupController.AlertType.INFO, title, message, null, null, null, null);
    }

    /** Simple info – no owner node. */
    public static void showInfo(String title, String message) {
        show(null, AlertPopupController.AlertType.INFO, title, message, null, null, null, null);
    }

    /** Shows a custom content popup with no default title/message. */
    public static void showCustom(String title, Node content) {
        // The message is null, so neither debounce check applies and nothing enters
        // activeMessages. Repeated calls each open a new popup.
        show(null, AlertPopupController.AlertType.INFO, title, null, content, null, null, null, null);
    }

    /** Shows a progress popup and returns a Runnable to close it. */
    public static Runnable showProgress(String title, Node content) {
        // The returned Runnable closes this popup. Called off the FX thread, it posts the close to
        // the FX queue instead.
        return show(null, AlertPopupController.AlertType.INFO, title, null, content, null, null, null, null);
    }

    /** Overlay popup warning. */
    public static void showWarning(Node node, String title, String message) {
        show(findWindow(node), AlertPopupController.AlertType.WARNING, title, message, null, null, null, null);
    }

    /** Simple warning – no owner node. */
    public static void showWarning(String title, String message) {
        show(null, AlertPopupController.AlertType.WARNING, title, message, null, null, null, null);
    }

    /** Confirm dialog – shows OK (Confirm) and Cancel. */
    public static void showConfirm(Node node, String title, String message, Runnable onConfirm) {
        // No cancel callback is passed, so Cancel only closes the dialog.
        show(findWindow(node), AlertPopupController.AlertType.CONFIRM, title, message,
             "Confirm", "Cancel", onConfirm, null);
    }

    /** Confirm dialog with separate cancel callback. */
    public static void showConfirm(Node node, String title, String message,
                                   String okLabel, String cancelLabel, Runnable onOk, Runnable onCancel) {
        // If cancelLabel is null, withCancelButton is never called, so okLabel has no effect.
        show(findWindow(node), AlertPopupController.AlertType.CONFIRM, title, message,
             okLabel, cancelLabel, onOk, onCancel);
    }

    /** Alias for showError(String, String). */
    public static void showErrorAlert(String title, String message) {
        showError(title, message);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Core engine
    // ────────────────────────────────────────────────────────────────────────

    private static Runnable show(Window ownerWindow,
                           AlertPopupController.AlertType type,
                           String title,
                           String message,
                           String okLabel,
                           String cancelLabel,
                           Runnable onOk,
                           Runnable onCancel) {
        return show(ownerWindow, type, title, message, null, okLabel, cancelLabel, onOk, onCancel);
    }

    private static Runnable show(Window ownerWindow,
                           AlertPopupController.AlertType type,
                           String title,
                           String message,
                           Node customContent,
                           String okLabel,
                           String cancelLabel,
                           Runnable onOk,
                           Runnable onCancel) {

        // ── Intercept technical errors on the LOGIC LEVEL ───────────────────
        String sanitizedMessage = message;
        // Only ERROR text is rewritten. This happens before the thread hop and before debouncing,
        // so the duplicate checks compare the rewritten text. Two different SQL errors both become
        // the generic text, so the second is suppressed while the first is still open.
        if (type == AlertPopupController.AlertType.ERROR && message != null) {
            sanitizedMessage = sanitizeErrorMessage(message);
            if (!sanitizedMessage.equals(message)) {
                System.err.println("[ALERT] Intercepted technical error (Connector Sanitizer): " + message);
            }
        }
        final String finalMessage = sanitizedMessage;

        // ── Safety: Ensure execution on JavaFX Application Thread ───────────
        if (!Platform.isFxApplicationThread()) {
            // Carries the closer built later on the FX thread back to the Runnable returned now.
            java.util.concurrent.atomic.AtomicReference<Runnable> closer = new java.util.concurrent.atomic.AtomicReference<>();
            // The recursive call runs sanitizeErrorMessage again on finalMessage. Neither
            // replacement text contains a trigger word, so the second pass returns it unchanged
            // and logs nothing.
            Platform.runLater(() -> closer.set(show(ownerWindow, type, title, finalMessage, customContent, okLabel, cancelLabel, onOk, onCancel)));
            // Platform.runLater runs tasks in posting order, so the show task has set the
            // reference before this close task reads it. If the show was suppressed, the stored
            // Runnable is a no-op.
            return () -> Platform.runLater(() -> closer.get().run());
        }

        // ── Debouncing ──────────────────────────────────────────────────────
        long now = System.currentTimeMillis();
        
        // 1. Strict debounce for current active messages (always apply)
        if (finalMessage != null && activeMessages.contains(finalMessage)) {
            // This check applies to every type, including ERROR and CONFIRM. The suppressed call's
            // onOk and onCancel never run.
            System.out.println("[ALERT] Suppressing duplicate active alert: " + finalMessage);
            return () -> {};
        }

        // 2. Cooldown debounce (ONLY for non-ERROR, non-CONFIRM alerts)
        if (type != AlertPopupController.AlertType.ERROR && type != AlertPopupController.AlertType.CONFIRM) {
            // Requires equal text and less than COOLDOWN_MS since the last shown popup. A null
            // message is never suppressed here.
            if (finalMessage != null && finalMessage.equals(lastMessage) && (now - lastShownTime < COOLDOWN_MS)) {
                System.out.println("[ALERT] Suppressing duplicate alert (cooldown): " + finalMessage);
                return () -> {};
            }
        }

        if (finalMessage != null) {
            // Added before the stage exists, so a second call while this popup is open returns at
            // the active check.
            activeMessages.add(finalMessage);
        }
        // Updated for every type, ERROR and CONFIRM included, so those also restart the cooldown
        // for a following INFO with the same text.
        lastMessage = finalMessage;
        lastShownTime = now;

        Window resolved = ownerWindow;

        // If an owner was explicitly provided, use it.
        // If not, search for any currently showing window as a fallback owner.
        if (resolved == null) {
            // The first showing window in Window.getWindows order becomes the owner. If none is
            // showing, the dialog gets no owner and no owner bounds.
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    resolved = w;
                    break;
                }
            }
        }

        final Window finalOwner = resolved;

        try {
            FXMLLoader loader = new FXMLLoader(
                    AlertUtils.class.getResource("/com/pridevio/connector/fxml/components/alert-popup.fxml"));
            StackPane popup = loader.load();
            
            // Apply global theme
            ThemeManager.applyTheme(popup, ThemeManager.getCurrentTheme());

            AlertPopupController ctrl = loader.getController();

            Stage dialog = new Stage(StageStyle.TRANSPARENT);
            dialog.initModality(Modality.WINDOW_MODAL);
            
            if (finalOwner != null) {
                // initOwner must run before show. Copying the owner's bounds makes the transparent
                // stage cover it exactly.
                dialog.initOwner(finalOwner);
                dialog.setX(finalOwner.getX());
                dialog.setY(finalOwner.getY());
                dialog.setWidth(finalOwner.getWidth());
                dialog.setHeight(finalOwner.getHeight());

                // Bind stage to owner so it moves/resizes with it
                finalOwner.xProperty().addListener((obs, oldV, newV) -> dialog.setX(newV.doubleValue()));
                finalOwner.yProperty().addListener((obs, oldV, newV) -> dialog.setY(newV.doubleValue()));
                finalOwner.widthProperty().addListener((obs, oldV, newV) -> dialog.setWidth(newV.doubleValue()));
                finalOwner.heightProperty().addListener((obs, oldV, newV) -> dialog.setHeight(newV.doubleValue()));
            }

            // Sync internal popup size to stage size
            popup.setPrefWidth(dialog.getWidth() > 0 ? dialog.getWidth() : 800);
            // A stage that has not been sized reports NaN, and NaN > 0 is false, so an ownerless
            // popup falls back to 800x600.
            popup.setPrefHeight(dialog.getHeight() > 0 ? dialog.getHeight() : 600);

            dialog.widthProperty().addListener((obs, oldV, newV) -> popup.setPrefWidth(newV.doubleValue()));
            dialog.heightProperty().addListener((obs, oldV, newV) -> popup.setPrefHeight(newV.doubleValue()));

            // The transparent fill, together with StageStyle.TRANSPARENT, lets only the popup's
            // own styling paint over the owner.
            Scene scene = new Scene(popup, Color.TRANSPARENT);
            dialog.setScene(scene);

            // Configure buttons
            if (cancelLabel != null) {
                // A cancel button is added only when cancelLabel is non-null. The OK label
                // defaults to "OK".
                ctrl.withCancelButton(cancelLabel, okLabel != null ? okLabel : "OK");
            }

            ctrl.setup(type, title, finalMessage);

            if (customContent != null) {
                ctrl.setCustomContent(customContent);
            }

            // The text leaves activeMessages and the dialog closes before onOk runs, so the
            // callback can show the same text again without being suppressed at the active check.
            ctrl.setOnOk(() -> {
                if (finalMessage != null) activeMessages.remove(finalMessage);
                dialog.close();
                if (onOk != null) onOk.run();
            });

            ctrl.setOnCancel(() -> {
                if (finalMessage != null) activeMessages.remove(finalMessage);
                dialog.close();
                if (onCancel != null) onCancel.run();
            });

            // Covers closes that bypass OK and Cancel, such as the returned closer. Removing a
            // text twice is harmless for a Set.
            dialog.setOnHidden(e -> {
                if (finalMessage != null) activeMessages.remove(finalMessage);
            });

            dialog.show();
            return dialog::close;

        } catch (Exception e) {
            e.printStackTrace();
            // Last-resort fallback
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(finalMessage);
            alert.showAndWait();
            return alert::close;
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Helpers
    // ────────────────────────────────────────────────────────────────────────

    /** Returns the window of the node's scene, or null. */
    private static Window findWindow(Node node) {
        // Returns null if the node, its scene or the scene's window is missing.
        if (node != null && node.getScene() != null && node.getScene().getWindow() != null) {
            return node.getScene().getWindow();
        }
        return null;
    }

    /**
     * Replaces technical SQL/Backend errors with a user-friendly message.
     * This is a connector-specific sanitizer that runs at the showError level.
     */
    private static String sanitizeErrorMessage(String message) {
        if (message == null) return null;
        
        // Matching is case-insensitive by substring. The backend list is checked first, so "SQL
        // connection refused" gets the generic text, not the Tally text. Example: "Data truncation
        // at row 1" matches "truncation".
        String lower = message.toLowerCase();
        
        // High-level SQL/Backend indicators
        if (lower.contains("sql") || 
            lower.contains("database") || 
            lower.contains("statement") || 
            lower.contains("batch") || 
            lower.contains("execute") ||
            lower.contains("hibernate") || 
            lower.contains("constraint") || 
            lower.contains("truncation") ||
            lower.contains("column") ||
            lower.contains("row 1") ||
            lower.contains("tally_companies") ||
            lower.contains("internal server error") ||
            lower.contains("api_failed")) {
            return "A technical issue occurred while processing your request. Please ensure all fields are correct and try again. If the problem persists, please contact support.";
        }

        // Connection/Network issues
        if (lower.contains("connection refused") || 
            lower.contains("connectexception") || 
            lower.contains("timed out") ||
            lower.contains("tally returned non-200")) {
            return "Could not connect to Tally. \n\nIMPORTANT: Please ensure Tally is running and ODBC configuration is set to 'Both' in Tally. \nTally does not allow connections if this is not configured correctly.";
        }
        
        // An unmatched message comes back as the same string, so the equals check in show stays
        // true and nothing is logged.
        return message;
    }
}
