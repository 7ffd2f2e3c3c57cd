package com.pridevio.connector.services;

import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.dashboard.controller.NavbarController;
import com.pridevio.connector.service.SyncManager;

/**
 * Service to manage login lifecycle and session persistence in AppSession.
 */
public class AuthService {

    private AuthService() {
        // Private constructor to hide the implicitly public one
    }

    /**
     * Saves the authenticated user's access token and role to AppSession.
     */
    public static void storeLoginSession(String accessToken, String roleId) {
        AppSession.set("accessToken", accessToken);
        AppSession.set("roleId", roleId);
    }


    /**
     * Stops background activity and clears all session data from AppSession.
     */
    public static void logout() {
        // Stop status monitoring
        if (NavbarController.getInstance() != null) {
            // getInstance may return null, so the monitor is stopped only when an instance exists.
            NavbarController.getInstance().stopStatusMonitor();
        }
        
        // Clean up sync work and clear its log and error histories
        SyncManager.cleanup();
        SyncManager.clearLogHistory();
        SyncManager.clearErrorHistory();

        // Session data is cleared last, only after status monitoring and sync work have been
        // stopped.
        AppSession.clear();
    }
}
