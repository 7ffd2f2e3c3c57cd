package com.pridevio.connector;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Window;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** JavaFX helpers shared by the view tests: start the toolkit once, run on the FX thread, wait for a state. */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(15, TimeUnit.SECONDS);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 15);
    }

    public static void await(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** Hides every open window, as the view tests do after each test. */
    public static void hideAllWindows() throws Exception {
        fx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /** Whether a showing window has a label containing the text. */
    public static boolean shownText(String text) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            for (Node n : w.getScene().getRoot().lookupAll(".label")) {
                if (n instanceof Label l && l.getText() != null && l.getText().contains(text)) return true;
            }
        }
        return false;
    }
}
