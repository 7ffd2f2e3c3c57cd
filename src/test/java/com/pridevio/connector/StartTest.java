/*
 * Drives the real login view and UpdateService against the backend stub, checking what a login
 * leaves in AppSession and when an update is announced. The stubs must start before anything reads
 * ApiEndpoints, because StandInFixture.start() sets api.base.url and throws if
 * ApiEndpoints.BASE_URL was already fixed to another value. Each test then leaves the shared state
 * clean for the next one: it stops the navbar status monitor, clears the session and hides the
 * windows.
 */
package com.pridevio.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.dashboard.controller.NavbarController;
import com.pridevio.connector.service.UpdateService;
import com.pridevio.connector.util.VersionUtil;

import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.pridevio.connector.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** Login through the login view, and the update check. */
class StartTest {

    @BeforeAll
    static void setUp() {
        // Runs before startFx so that the base URL property is already set when FX or view code
        // first touches ApiEndpoints.
        StandInFixture.start();
        FxTestSupport.startFx();
    }

    @AfterEach
    void tearDown() throws Exception {
        // A successful login opens the dashboard frame, and its navbar monitor keeps running
        // between tests unless it is stopped here; after a failed login there is no instance,
        // hence the null check.
        if (NavbarController.getInstance() != null) NavbarController.getInstance().stopStatusMonitor();
        AppSession.clear();
        hideAllWindows();
    }

    @Test
    void loginStoresSessionAndOpensFrame() throws Exception {
        JsonNode user = StandInFixture.user();
        Stage stage = logIn(user.get("email").asText(), user.get("password").asText());
        await(() -> stage.getScene().lookup("#contentPane") != null);
        assertNotNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
        assertEquals(user.get("roleId").asText(), AppSession.getString(AuthKeys.ROLE_ID));
        // The backend answers userId from the seed's "id" field, so USER_ID must equal the seeded
        // id.
        assertEquals(user.get("id").asText(), AppSession.getString(AuthKeys.USER_ID));
        assertEquals(user.get("tenantId").asText(), AppSession.getString(AuthKeys.TENANT_ID));
        assertEquals(user.get("email").asText(), AppSession.getString(AuthKeys.USER_EMAIL));
    }

    @Test
    void wrongPasswordShowsBackendMessage() throws Exception {
        Stage stage = logIn(StandInFixture.user().get("email").asText(), "wrong-password");
        // The backend replies 401 with the message "Invalid credentials", and the view is expected
        // to show that text as it is.
        await(() -> shownText("Invalid credentials"));
        assertNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
        // The login view must still be on screen, because a refused login never opens the frame.
        assertNotNull(fx(() -> stage.getScene().lookup("#emailField")));
    }

    @Test
    void updateAlertNamesOnlyNewerVersion() throws Exception {
        try {
            // The backend is shared by the whole JVM and this class never calls reset(), so the
            // version is put back in the finally block to keep other tests from seeing "9.4.0".
            StandInFixture.backend().setLatestVersion(VersionUtil.VERSION);
            UpdateService.getInstance().checkForUpdates().get(10, TimeUnit.SECONDS);
            // When the backend reports the running version, no alert is expected.
            assertFalse(fx(() -> shownText("Update Available")));

            StandInFixture.backend().setLatestVersion("9.4.0");
            UpdateService.getInstance().checkForUpdates().get(10, TimeUnit.SECONDS);
            await(() -> shownText("9.4.0 is available"));
        } finally {
            StandInFixture.backend().setLatestVersion(VersionUtil.VERSION);
        }
    }

    /**
     * Loads auth-view with the i18n bundle on the FX thread, fills the fields by fx:id and fires
     * the button. It returns as soon as the click is fired, before the login answer arrives, so
     * callers must await the result.
     */
    private Stage logIn(String email, String password) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(
                    "/com/pridevio/connector/fxml/dashboard/auth-view.fxml"),
                    ResourceBundle.getBundle("com.pridevio.connector.i18n.messages"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load(), 950, 710));
            stage.show();
            ((TextField) stage.getScene().lookup("#emailField")).setText(email);
            ((TextField) stage.getScene().lookup("#passwordField")).setText(password);
            ((Button) stage.getScene().lookup("#loginButton")).fire();
            return stage;
        });
    }



}
