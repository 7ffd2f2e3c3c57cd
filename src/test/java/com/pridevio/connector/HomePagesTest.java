package com.pridevio.connector;

import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.SyncState;
import com.pridevio.connector.model.SyncStatusInfo;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.util.AlertUtils;
import com.pridevio.connector.util.AppState;

import com.pridevio.connector.model.SyncStatusInfo;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pridevio.connector.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Home and Sync Jobs pages through their controllers, as the views load them. */
class HomePagesTest {

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void logIn() {
        StandInFixture.start();
        StandInFixture.backend().reset();
        AppSession.clear();
        StandInFixture.login();
        SyncManager.clearLogHistory();
    }

    @AfterEach
    void restore() throws Exception {
        StandInFixture.backend().setPlanActive(false);
        SyncManager.cleanup();
        AppSession.clear();
        AppState.syncState = new SyncState();
        AppState.tallyPort = StandInFixture.tally().port();
        hideAllWindows();
    }

    @Test
    void homeWithoutPlanShowsBannerAndRefusesSync() throws Exception {
        Parent home = open("home.fxml");
        await(() -> home.lookup("#licenseWarningBanner").isVisible());
        assertTrue(fx(() -> ((Label) home.lookup("#licenseWarningLabel")).getText()).contains("No active plan"));
        int logLines = SyncManager.getLogHistory().size();
        for (String button : new String[] {"#syncNowButton", "#masterVoucherSyncButton", "#writeSyncButton", "#reportSyncButton"})
            fx(() -> { ((Button) home.lookup(button)).fire(); return null; });
        assertFalse(SyncManager.isSyncRunning());
        assertEquals(logLines, SyncManager.getLogHistory().size());
    }

    @Test
    void activateRefusesEmptyKey() throws Exception {
        Parent home = open("home.fxml");
        await(() -> home.lookup("#activationBox").isVisible());
        fx(() -> { ((Button) home.lookup("#activationBox .button")).fire(); return null; });
        await(() -> shownText("Please enter an activation key."));
    }

    @Test
    void syncNowWithActivePlanCompletesAndFillsCards() throws Exception {
        StandInFixture.backend().setPlanActive(true);
        AppState.syncState = new SyncState();
        ApiService.addCompany("{\"guid\":\"5f1c2a7e-1d2b-4c3d-9e8f-0a1b2c3d4e5f\",\"name\":\"Sunrise Traders\",\"booksFrom\":\"20240401\"}");
        Parent home = open("home.fxml");
        await(SyncManager::isSyncAllowed);
        Button syncNow = (Button) home.lookup("#syncNowButton");
        fx(() -> { syncNow.fire(); return null; });
        await(syncNow::isDisable);
        await(() -> ((Label) home.lookup("#syncStatusLabel")).getText().startsWith("✅ Sync Complete"), 90);
        assertFalse(fx(syncNow::isDisable));
        await(() -> !SyncManager.isSyncRunning()); // it starts the background sync last
        assertNotEquals("0", fx(() -> card(home, "Masters")));
        assertEquals(AppSession.getString("statsMasters"), fx(() -> card(home, "Masters")));
        assertEquals(AppSession.getString("statsVouchers"), fx(() -> card(home, "Vouchers")));
    }

    @Test
    void syncJobsAppendsALinePerProgressReport() throws Exception {
        Parent page = open("sync-jobs.fxml");
        TextArea log = (TextArea) page.lookup("#syncLogArea");
        List<SyncStatusInfo> reports = new CopyOnWriteArrayList<>();
        Consumer<SyncStatusInfo> counter = reports::add;
        SyncManager.registerListener(counter);
        try {
            SyncManager.syncNow(); // the plan is not active: the sync reports its steps and stops
            await(() -> !reports.isEmpty() && !reports.get(reports.size() - 1).isRunning());
            await(() -> log.getText().lines().count() == reports.size());
        } finally {
            SyncManager.unregisterListener(counter);
        }
        assertTrue(fx(log::getText).contains("[Initializing] Checking subscription..."));
        assertTrue(fx(log::getText).contains("[ERROR] Subscription not active: NONE"));
    }

    @Test
    void progressPopupOpenedOffTheFxThreadCloses() throws Exception {
        Runnable close = AlertUtils.showProgress("Reports", new Label("Fetching reports..."));
        await(() -> shownText("Fetching reports..."));
        close.run();
        await(() -> !shownText("Fetching reports..."));
    }

    private static Parent open(String page) throws Exception {
        return fx(() -> {
            Parent root = new FXMLLoader(HomePagesTest.class.getResource("/com/pridevio/connector/fxml/dashboard/" + page),
                    ResourceBundle.getBundle("com.pridevio.connector.i18n.messages")).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 900, 700));
            stage.show();
            return root;
        });
    }

    /** The content line of the card with this title. */
    private static String card(Parent page, String title) {
        for (Node n : page.lookupAll(".card")) {
            var labels = ((VBox) n).getChildren();
            if (title.equals(((Label) labels.get(0)).getText())) return ((Label) labels.get(1)).getText();
        }
        return null;
    }




}
