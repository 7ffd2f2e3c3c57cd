/*
 * Holds process-wide settings as public static fields: Tally host and port, window geometry, the
 * maximized flag and a SyncState. Some of these persist to a JSON file. loadState overwrites only
 * the keys present in the file and leaves defaults in place for the rest. saveState writes
 * syncState, the geometry, the maximized flag and the Tally address, but not authToken or
 * initialView.
 */
package com.pridevio.connector.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pridevio.connector.model.SyncState;

import java.io.File;

public class AppState {
    public static String authToken = "DUMMY_TOKEN";
    public static String initialView = "home.fxml";
    public static String tallyIp = "localhost";
    public static int tallyPort = 9000;

    // Window state persistence
    public static boolean isMaximizedManual = false;
    /**
     * -1 stays in place until loadState finds a saved value.
     */
    public static double lastX = -1;
    public static double lastY = -1;
    public static double lastWidth = -1;
    public static double lastHeight = -1;

    // Integrated SyncState
    public static SyncState syncState = new SyncState();

    /**
     * A relative path, resolved against the process working directory.
     */
    private static final File STATE_FILE = new File("connector_state.json");
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void loadState() {
        // A missing file leaves every default untouched.
        if (STATE_FILE.exists()) {
            try {
                JsonNode root = mapper.readTree(STATE_FILE);
                if (root.has("syncState")) {
                    // Replaces the SyncState instance, so references to the old object held
                    // elsewhere stop matching AppState.syncState.
                    syncState = mapper.treeToValue(root.get("syncState"), SyncState.class);
                }
                if (root.has("isMaximizedManual")) isMaximizedManual = root.get("isMaximizedManual").asBoolean();
                if (root.has("lastX")) lastX = root.get("lastX").asDouble();
                if (root.has("lastY")) lastY = root.get("lastY").asDouble();
                if (root.has("lastWidth")) lastWidth = root.get("lastWidth").asDouble();
                if (root.has("lastHeight")) lastHeight = root.get("lastHeight").asDouble();
                if (root.has("tallyIp")) tallyIp = root.get("tallyIp").asText();
                if (root.has("tallyPort")) tallyPort = root.get("tallyPort").asInt();
                System.out.println("[APP] State loaded from " + STATE_FILE.getAbsolutePath());
            } catch (Exception e) {
                System.err.println("[APP] Failed to load state: " + e.getMessage());
            }
        }
    }

    public static void saveState() {
        try {
            ObjectNode root = mapper.createObjectNode();
            root.set("syncState", mapper.valueToTree(syncState));
            root.put("isMaximizedManual", isMaximizedManual);
            root.put("lastX", lastX);
            root.put("lastY", lastY);
            root.put("lastWidth", lastWidth);
            root.put("lastHeight", lastHeight);
            root.put("tallyIp", tallyIp);
            root.put("tallyPort", tallyPort);

            // Rewrites the whole file on every save. On failure it only logs, as does loadState.
            mapper.writerWithDefaultPrettyPrinter().writeValue(STATE_FILE, root);
            System.out.println("[APP] State saved to " + STATE_FILE.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("[APP] Failed to save state: " + e.getMessage());
        }
    }
}
