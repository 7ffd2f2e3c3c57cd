package com.pridevio.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.constants.AuthKeys;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.service.ApiService;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pridevio.connector.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The companies page, its add dialog and the OTP-guarded delete, against the stand-ins. */
class CompaniesPageTest {
    private static final String GUID = "5f1c2a7e-1d2b-4c3d-9e8f-0a1b2c3d4e5f";
    private Scene scene;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void setUp() {
        StandInFixture.backend().reset();
        StandInFixture.login();
    }

    @AfterEach
    void tearDown() throws Exception {
        StandInFixture.backend().reset();
        AppSession.clear();
        hideAllWindows();
    }

    @Test
    void doneAddsCompanyToBackendAndAddedList() throws Exception {
        openPage();
        await(() -> button("#availableCompaniesContainer", "+ ADD") != null);
        fx(() -> { button("#availableCompaniesContainer", "+ ADD").fire(); return null; });
        assertTrue(fx(() -> scene.lookup("#dialogOverlay").isVisible()));
        assertEquals("Sunrise Traders", fx(() -> ((Label) scene.lookup("#companyNameLabel")).getText()));
        fx(() -> { button("#dialogOverlay", "Done").fire(); return null; });
        await(() -> button("#addedCompaniesContainer", "DELETE") != null);
        JsonNode added = ApiService.getAddedCompanies().get(0);
        assertEquals(GUID, added.get("guid").asText());
        assertEquals(2024, added.get("financialYear").asInt());
        assertFalse(fx(() -> scene.lookup("#dialogOverlay").isVisible()));
    }

    @Test
    void sentCodeDeletesCompany() throws Exception {
        String code = openOtpView();
        enter(code);
        await(() -> ApiService.getAddedCompanies().isEmpty() && button("#addedCompaniesContainer", "DELETE") == null);
    }

    @Test
    void wrongCodeShowsErrorAndKeepsCompany() throws Exception {
        String code = openOtpView();
        assertFalse(enter((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1)), "verified on the FX thread");
        await(() -> scene.lookup("#errorLabel").isVisible());
        assertEquals("", fx(() -> ((TextField) scene.lookup("#otp1")).getText()));
        assertEquals(1, ApiService.getAddedCompanies().size());
    }

    /** Adds the sample company, opens the page, presses DELETE and confirms; returns the code the stand-in sent. */
    private String openOtpView() throws Exception {
        ApiService.addCompany("{\"name\":\"Sunrise Traders\",\"guid\":\"" + GUID + "\",\"booksFrom\":\"20240401\"}");
        openPage();
        await(() -> button("#addedCompaniesContainer", "DELETE") != null);
        fx(() -> { button("#addedCompaniesContainer", "DELETE").fire(); return null; });
        await(() -> confirmButton() != null);
        fx(() -> { confirmButton().fire(); return null; });
        await(() -> scene.lookup("#otp1") != null);
        return StandInFixture.backend().lastOtpSentTo(AppSession.getString(AuthKeys.USER_EMAIL));
    }

    /** Enters the code and presses Verify; returns whether the error already shows when Verify returns. */
    private boolean enter(String code) throws Exception {
        return fx(() -> {
            for (int i = 0; i < 6; i++) ((TextField) scene.lookup("#otp" + (i + 1))).setText(code.substring(i, i + 1));
            ((Button) scene.lookup("#verifyBtn")).fire();
            return scene.lookup("#errorLabel").isVisible();
        });
    }

    private void openPage() throws Exception {
        scene = fx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/pridevio/connector/fxml/dashboard/add-company.fxml"),
                    ResourceBundle.getBundle("com.pridevio.connector.i18n.messages"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load(), 950, 650));
            stage.show();
            return stage.getScene();
        });
    }

    private Button button(String within, String text) {
        for (Node n : scene.lookup(within).lookupAll(".button"))
            if (n instanceof Button b && text.equals(b.getText())) return b;
        return null;
    }

    private static Button confirmButton() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene().lookup("#okButton") instanceof Button b && b.getText().contains("OTP")) return b;
        return null;
    }


}
