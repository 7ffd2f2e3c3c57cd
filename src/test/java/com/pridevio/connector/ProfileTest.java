package com.pridevio.connector;

import com.pridevio.connector.components.controller.ValidatedTextField;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.dashboard.controller.NavbarController;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.SceneSwitcher;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.pridevio.connector.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** Reset password and logout through the profile popup in the frame; the Support page. */
class ProfileTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.pridevio.connector.i18n.messages");
    private static final File CACHE = new File("company_config_cache.json");
    private static final String SEED_PASSWORD = StandInFixture.user().get("password").asText();

    @BeforeAll
    static void setUp() {
        StandInFixture.start();
        FxTestSupport.startFx();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (NavbarController.getInstance() != null) NavbarController.getInstance().stopStatusMonitor();
        AppSession.clear();
        AppState.initialView = "home.fxml";
        StandInFixture.backend().reset();
        CACHE.delete();
        hideAllWindows();
    }

    @Test
    void resetPasswordChangesItAndLogsOut() throws Exception {
        Stage main = openFrame();
        Parent dialog = openResetDialog();
        fx(() -> {
            field(dialog, "currentPasswordController").getTextField().setText(SEED_PASSWORD);
            field(dialog, "newPasswordController").getTextField().setText("Changed#2031");
            field(dialog, "confirmPasswordController").getTextField().setText("Changed#2031");
            ((Button) dialog.lookup("#btnUpdate")).fire();
            return null;
        });
        await(() -> main.getScene().lookup("#loginButton") != null);
        assertNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
        assertThrows(RuntimeException.class, () -> logIn(SEED_PASSWORD));
        logIn("Changed#2031");
    }

    @Test
    void resetPasswordRefusesWeakMismatchedAndWrongCurrent() throws Exception {
        openFrame();
        Parent dialog = openResetDialog();
        Button update = (Button) dialog.lookup("#btnUpdate");
        fx(() -> {
            field(dialog, "currentPasswordController").getTextField().setText("Wrong#2031");
            field(dialog, "newPasswordController").getTextField().setText("weakpass");
            field(dialog, "confirmPasswordController").getTextField().setText("Other#2031");
            return null;
        });
        assertTrue(fx(update::isDisabled));
        fx(() -> {
            field(dialog, "newPasswordController").getTextField().setText("Changed#2031");
            update.fire();
            return null;
        });
        await(() -> shownText(BUNDLE.getString("reset.password.error.match")));
        fx(() -> {
            field(dialog, "confirmPasswordController").getTextField().setText("Changed#2031");
            update.fire();
            return null;
        });
        await(() -> shownText("Incorrect current password"));
        assertNotNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
        logIn(SEED_PASSWORD);
    }

    @Test
    void logoutEndsSessionAndReturnsToLogin() throws Exception {
        Stage main = openFrame();
        String token = AppSession.getString(AuthKeys.ACCESS_TOKEN);
        fx(() -> {
            popupButton(BUNDLE.getString("profile.logout")).fire();
            return null;
        });
        await(() -> main.getScene().lookup("#loginButton") != null);
        assertNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
        AppSession.set(AuthKeys.ACCESS_TOKEN, token);
        assertThrows(RuntimeException.class, () -> ApiExecutor.get(ApiEndpoints.COMPANY_CONFIG));

        Stage again = openFrame();
        ApiExecutor.post(ApiEndpoints.LOGOUT, null); // the token expires on the server: its logout now fails
        fx(() -> {
            popupButton(BUNDLE.getString("profile.logout")).fire();
            return null;
        });
        await(() -> again.getScene().lookup("#loginButton") != null);
        assertNull(AppSession.getString(AuthKeys.ACCESS_TOKEN));
    }

    @Test
    void supportShowsCompanyConfigThenItsCache() throws Exception {
        StandInFixture.login();
        CACHE.delete();
        Parent page = loadSupport();
        await(() -> "Pridevio Technologies Pvt. Ltd.".equals(text(page, "companyLabel")));
        assertEquals("support@finlyticz.example", text(page, "emailLabel"));
        assertEquals("+91 80 4567 8900", text(page, "phoneLabel"));
        assertTrue(text(page, "addressLabel").contains("Bengaluru"));
        assertTrue(CACHE.exists());

        Files.writeString(CACHE.toPath(), "[{\"code\":\"companyName\",\"value\":\"Cached Co\"}]");
        Parent again = loadSupport();
        await(() -> "Cached Co".equals(text(again, "companyLabel")));
    }

    private Stage openFrame() throws Exception {
        StandInFixture.login();
        AppState.initialView = "support.fxml";
        return fx(() -> {
            Stage stage = new Stage();
            SceneSwitcher.switchScene(stage, "dashboard.fxml");
            stage.show();
            ((Button) stage.getScene().lookup("#profileBtn")).fire();
            return stage;
        });
    }

    private Parent openResetDialog() throws Exception {
        fx(() -> {
            popupButton(BUNDLE.getString("profile.reset.password")).fire();
            return null;
        });
        await(() -> rootWithId("parentContainer") != null);
        return fx(() -> rootWithId("parentContainer"));
    }

    private static Parent loadSupport() throws Exception {
        return fx(() -> new FXMLLoader(ProfileTest.class.getResource(
                "/com/pridevio/connector/fxml/dashboard/support.fxml"), BUNDLE).load());
    }

    private static void logIn(String password) {
        ApiExecutor.postWithoutAuth(ApiEndpoints.LOGIN,
                Map.of("email", StandInFixture.user().get("email").asText(), "password", password));
    }

    private static Button popupButton(String text) {
        Parent popup = rootWithId("popupRoot");
        for (Node n : popup.lookupAll(".button")) {
            if (n instanceof Button b && text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static Parent rootWithId(String id) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && id.equals(w.getScene().getRoot().getId())) {
                return w.getScene().getRoot();
            }
        }
        return null;
    }

    private static ValidatedTextField field(Parent root, String id) {
        return (ValidatedTextField) root.lookup("#" + id);
    }

    private static String text(Parent root, String id) {
        return ((Label) root.lookup("#" + id)).getText();
    }



}
