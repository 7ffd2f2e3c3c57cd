/*
 * Runs the sync engine end to end against both stubs: SyncManager for full syncs,
 * ContinuousSyncService for background passes, MasterSyncCoordinator and WritebackService, then
 * reads back what the backend stored. Before each test the backend goes back to its seed, the
 * seeded user logs in again, the sync state is renewed and the company "Sunrise Traders" is
 * registered. After each test the plan is switched off and SyncManager is cleaned up. Expected
 * counts are taken from the Tally sample files by regex, not fixed, so they follow the sample
 * data.
 */
package com.pridevio.connector.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.StandInFixture;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.model.Company;
import com.pridevio.connector.model.SyncState;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.SyncManager;
import com.pridevio.connector.service.WritebackService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.TallyStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pridevio.connector.StandInFixture.backend;
import com.pridevio.connector.FxTestSupport;
import static org.junit.jupiter.api.Assertions.*;

class SyncEngineTest {
    /**
     * It must equal the GUID of the first company in companies.xml, which
     * parserReadsTheCompanyExport checks.
     */
    private static final String GUID = "5f1c2a7e-1d2b-4c3d-9e8f-0a1b2c3d4e5f";
    private static final Path SAMPLE = StandInFixture.STUBS.resolve("tally-sample");
    /**
     * The names are hyphenated; the backend drops hyphens and lowercases kinds, so "stock-items"
     * finds the records posted as stockitems.
     */
    private static final String[] MASTERS = {"groups", "ledgers", "units", "stock-items", "godowns", "stock-groups",
            "stock-categories", "cost-centres", "voucher-types", "tax-units"};

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void registerCompany() {
        StandInFixture.start();
        // reset() drops companies, stored records and the Tally config and turns the plan off, but
        // issued tokens stay valid. The session is still cleared and the user logged in again, so
        // each test starts with a fresh token.
        backend().reset();
        AppSession.clear();
        StandInFixture.login();
        AppState.syncState = new SyncState();
        AppState.tallyIp = "localhost";
        AppState.tallyPort = StandInFixture.tally().port();
        // booksFrom 20240401 drives the backend's financial-year list, one year per April 1 up to
        // today, and so the number of reports expected.
        ApiService.addCompany("{\"guid\":\"" + GUID + "\",\"name\":\"Sunrise Traders\",\"booksFrom\":\"20240401\"}");
    }

    @AfterEach
    void restore() {
        backend().setPlanActive(false);
        SyncManager.cleanup();
        AppState.syncState = new SyncState();
        // Sets the shared Tally stub's port back, since the background test points AppState at a
        // private Tally stub.
        AppState.tallyPort = StandInFixture.tally().port();
    }

    private static List<JsonNode> stored(String kind) {
        return backend().stored(GUID, kind);
    }

    /**
     * Counts the regex matches in a sample file; for example "<VOUCHER " counts voucher elements
     * that carry attributes.
     */
    private static int count(String file, String regex) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(Files.readString(SAMPLE.resolve(file)));
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    void fullSyncUploadsTheBooksAndReportsAndWritesBack() throws Exception {
        // Without an active plan the sync stops early and stores nothing, as
        // syncStopsWithoutPlanOrWithAnotherLicence shows.
        backend().setPlanActive(true);
        SyncManager.syncFullSynchronous();

        int masters = 0;
        for (String kind : MASTERS) {
            assertFalse(stored(kind).isEmpty(), kind);
            masters += stored(kind).size();
        }
        int vouchers = count("vouchers.xml", "<VOUCHER ");
        assertEquals(vouchers, stored("vouchers").size());
        assertEquals(String.valueOf(vouchers), AppSession.getString("statsVouchers"));
        assertEquals("1", AppSession.getString("statsVouchersType_Sales"));
        assertEquals(String.valueOf(masters), AppSession.getString("statsMasters"));
        assertEquals(String.valueOf(stored("ledgers").size()), AppSession.getString("statsMastersLedgers"));
        // Fourteen reports are expected per financial year: with books from April 2024 and today
        // in the 2025–26 year, two years give 28 reports.
        assertEquals(ApiService.getFinancialYears(GUID).size() * 14, stored("reports").size());
        assertTrue(stored("reports").get(0).get("payload").asText().startsWith("{"));

        // The seeded write-back job must be processed during the full sync, and its ledger must
        // reach the Tally stub's imports.
        assertEquals("COMPLETED", backend().jobs(GUID).get(0).get("status").asText());
        assertTrue(StandInFixture.tally().imported().stream().anyMatch(x -> x.contains("Harbor Freight Carriers")));
    }

    @Test
    void backgroundSyncUploadsOnlyVouchersPastTheLastAlterId(@TempDir Path dir) throws Exception {
        // The sample is copied to a temp directory so that vouchers-new.xml can be added without
        // touching the shared sample; a private Tally stub serves the copy.
        try (var files = Files.list(SAMPLE)) {
            for (Path f : files.toList()) Files.copy(f, dir.resolve(f.getFileName()));
        }
        TallyStandIn tally = TallyStandIn.start(0, dir);
        AppState.tallyPort = tally.port();
        try {
            // With the next weekly full sync set to Long.MAX_VALUE it is never due, so every
            // performSync below is an incremental pass.
            AppState.syncState.setNextWeeklyFullSyncMillis(Long.MAX_VALUE);
            ContinuousSyncService sync = new ContinuousSyncService();
            sync.performSync();
            int n = stored("vouchers").size();
            assertEquals(count("vouchers.xml", "<VOUCHER "), n);
            // A second pass with nothing new must leave the voucher count at n, without double
            // counting.
            sync.performSync();
            assertEquals(String.valueOf(n), AppSession.getString("statsVouchers"));

            // two new vouchers on either side of an alter-id window's edge
            Matcher m = Pattern.compile("<ALTERID>\\s*(\\d+)").matcher(Files.readString(dir.resolve("vouchers.xml")));
            // With the highest alter id max and a window size W, the new vouchers get max+W and
            // max+W+1: one on the last id of a window, one on the first id of the next.
            long max = 0;
            while (m.find()) max = Math.max(max, Long.parseLong(m.group(1)));
            // %2$d reuses the alter id as the voucher number, so each new voucher is numbered
            // R/<alterId>.
            String vch = "<VOUCHER VCHTYPE=\"Receipt\"><GUID>%s</GUID><ALTERID>%d</ALTERID><DATE>20240620</DATE>"
                    + "<VOUCHERTYPENAME>Receipt</VOUCHERTYPENAME><VOUCHERNUMBER>R/%2$d</VOUCHERNUMBER></VOUCHER>";
            Files.writeString(dir.resolve("vouchers-new.xml"), "<ENVELOPE>" + String.format(vch, "new-1", max + AlterIdWindows.WINDOW)
                    + String.format(vch, "new-2", max + AlterIdWindows.WINDOW + 1) + "</ENVELOPE>");
            sync.performSync();
            // Both vouchers must be picked up, including the one just past the window edge.
            assertEquals(String.valueOf(n + 2), AppSession.getString("statsVouchers"));
            assertEquals(n + 2, stored("vouchers").size());
        } finally {
            // Stops the private Tally stub even if an assertion failed; restore() then points
            // AppState back at the shared one.
            tally.stop();
        }
    }

    @Test
    void eachOpenCompanyGetsItsOwnInfoAndReports() {
        String moon = "7a2b3c4d-5e6f-4a1b-8c9d-0e1f2a3b4c5d";
        ApiService.addCompany("{\"guid\":\"" + moon + "\",\"name\":\"Moonlight Exports\",\"booksFrom\":\"20240401\"}");
        // The progress callback is ignored here.
        MasterSyncCoordinator.syncAllMasters(moon, "Moonlight Exports", false, (task, progress, message) -> { });
        JsonNode added = null;
        for (JsonNode c : ApiService.getAddedCompanies()) if (moon.equals(c.path("guid").asText())) added = c;
        // The formal name comes from Tally's data for that company, not from the name passed to
        // addCompany.
        assertEquals("Moonlight Exports LLP", added.path("formalName").asText());

        AppState.syncState.setNextWeeklyFullSyncMillis(Long.MAX_VALUE);
        // One background pass must upload reports for both registered companies, not just the
        // first.
        new ContinuousSyncService().performSync();
        assertFalse(stored("reports").isEmpty());
        assertFalse(backend().stored(moon, "reports").isEmpty());
    }

    @Test
    void weeklyFullSyncRunsWhenDueAndSetsTheNextOne() {
        backend().setPlanActive(true);
        // A due time one second in the past makes this pass run the weekly full sync, which then
        // schedules the next one in the future.
        AppState.syncState.setNextWeeklyFullSyncMillis(System.currentTimeMillis() - 1000);
        new ContinuousSyncService().performSync();
        assertTrue(AppState.syncState.getNextWeeklyFullSyncMillis() > System.currentTimeMillis());
        // The licence status is copied from the backend's sync settings, which report ACTIVE only
        // while the plan is on.
        assertEquals("ACTIVE", AppSession.getString("licenseStatus"));
        assertFalse(stored("vouchers").isEmpty());
    }

    @Test
    void syncStopsWithoutPlanOrWithAnotherLicence() throws Exception {
        // With no plan the sync is refused before anything is uploaded. No licence info has been
        // saved yet, so the backend answers 404 for the Tally config and fetchTallyConfig gives
        // null.
        SyncManager.syncFullSynchronous();
        assertEquals("false", AppSession.getString("syncAllowed"));
        assertNull(ApiService.fetchTallyConfig());
        for (String kind : List.of("ledgers", "vouchers", "reports")) assertTrue(stored(kind).isEmpty(), kind);

        // Serial 111111111 differs from the serial 790012345 in the sample license.xml, so with
        // the plan on the sync must stop with a licence mismatch instead.
        ApiService.saveLicenseInfo("<SERIAL>111111111</SERIAL><EXPIRYDATE>20290331</EXPIRYDATE>");
        backend().setPlanActive(true);
        SyncManager.clearLogHistory();
        SyncManager.syncFullSynchronous();
        assertTrue(SyncManager.getLogHistory().stream().anyMatch(l -> l.contains("[Failed] License Mismatch")));
        assertTrue(stored("vouchers").isEmpty());
    }

    @Test
    void parserReadsTheCompanyExport() throws Exception {
        List<Company> companies = TallyXmlParser.parseCompanies(Files.readString(SAMPLE.resolve("companies.xml")));
        assertEquals(2, companies.size());
        Company c = companies.get(0);
        assertEquals("Sunrise Traders", c.getName());
        assertEquals(GUID, c.getGuid());
        assertEquals("20240401", c.getBooksFrom());
        assertEquals("TallyPrime", c.getTallyProductName());
        assertEquals(Boolean.TRUE, c.getIsInventoryOn());
        assertEquals(Boolean.FALSE, c.getIsPayrollOn());
        assertEquals("790012345", TallyXmlParser.parseLicenseInfo(Files.readString(SAMPLE.resolve("license.xml"))).get("serialNumber"));
    }

    @Test
    void writebackJobsReachTallyAsTallyReadsThem() {
        // "alias":null must not produce an alias entry, whereas "CM" below must. The journal's
        // party line carries a bill allocation.
        backend().addJob(GUID, "LEDGER", "{\"name\":\"Harbor Freight Carriers\",\"alias\":null,\"under\":\"Sundry Creditors\"}");
        backend().addJob(GUID, "VOUCHER", "{\"voucherType\":\"Journal\",\"voucherDate\":\"2024-06-20\",\"ledgerEntries\":["
                + "{\"ledgerName\":\"Harbor Freight Carriers\",\"amount\":-500,\"billAllocations\":[{\"name\":\"HF-7\",\"billType\":\"New Ref\",\"amount\":-500}]},"
                + "{\"ledgerName\":\"Freight Charges\",\"amount\":500,\"isDeemedPositive\":true}]}");
        new WritebackService().processPendingJobs(AppSession.getString("tenantId"), GUID, "Sunrise Traders",
                "localhost", StandInFixture.tally().port(), "TallyPrime");
        backend().addJob(GUID, "LEDGER", "{\"name\":\"Coastal Movers\",\"alias\":\"CM\"}");
        // The second batch runs with "Tally.ERP 9" as the product name, so the XML for both
        // product names is checked.
        new WritebackService().processPendingJobs(AppSession.getString("tenantId"), GUID, "Sunrise Traders",
                "localhost", StandInFixture.tally().port(), "Tally.ERP 9");

        for (JsonNode job : backend().jobs(GUID)) assertEquals("COMPLETED", job.get("status").asText(), job.toString());
        // Whitespace between tags is collapsed so the contains checks do not depend on how the XML
        // is indented.
        List<String> sent = StandInFixture.tally().imported().stream().map(x -> x.replaceAll(">\\s+<", "><")).toList();
        String journal = sent.stream().filter(x -> x.contains("HF-7")).findFirst().orElseThrow();
        assertFalse(journal.contains("##"), journal);
        assertTrue(journal.contains("<BILLTYPE>New Ref</BILLTYPE>"), journal);
        // The name comes first and the alias second inside NAME.LIST.
        assertTrue(sent.stream().anyMatch(x -> x.contains("<NAME.LIST><NAME>Coastal Movers</NAME><NAME>CM</NAME></NAME.LIST>")), sent.toString());
    }

    @Test
    void writebackThatTallyRefusesEndsFailedWithTallysError() {
        // A name made only of a space is sent on to Tally, whose refusal must end the job as
        // FAILED. addJob returns the highest existing id plus one.
        long id = backend().addJob(GUID, "GROUP", "{\"name\":\" \"}");
        new WritebackService().processPendingJobs(AppSession.getString("tenantId"), GUID, "Sunrise Traders",
                "localhost", StandInFixture.tally().port(), "TallyPrime");
        JsonNode job = backend().jobs(GUID).stream().filter(j -> j.get("id").asLong() == id).findFirst().orElseThrow();
        assertEquals("FAILED", job.get("status").asText());
        // The error text stored on the job is expected to carry Tally's own message.
        assertTrue(job.get("errorMessage").asText().contains("name is blank"), job.toString());
    }
}
