/*
 * Syncs reports for each financial year the backend lists. Every request template in REPORTS is
 * sent to Tally with the company name and the year's dates filled in. Each XML response is
 * converted to JSON and uploaded under the report's name and year. A failing report is counted and
 * logged and the loop moves on, so one bad report doesn't stop the rest. The listener gets
 * progress after each report and a final summary.
 */
package com.pridevio.connector.sync;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.pridevio.connector.dto.report.FinancialYearDTO;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;
import com.pridevio.connector.util.TallyXmlTemplates;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches each Tally report for each financial year of the company and uploads it as JSON.
 */
public class ReportSyncCoordinator {

    /**
     * A LinkedHashMap keeps insertion order, so reports run in the order listed. The key is the
     * name sent to the backend and shown in progress messages.
     */
    private static final Map<String, String> REPORTS = new LinkedHashMap<>();
    static {
        REPORTS.put("Balance Sheet", TallyXmlTemplates.GET_BALANCE_SHEET_XML);
        REPORTS.put("Profit and Loss", TallyXmlTemplates.GET_PROFIT_AND_LOSS_XML);
        REPORTS.put("Trial Balance", TallyXmlTemplates.GET_TRIAL_BALANCE_XML);
        REPORTS.put("Pending Sales Orders", TallyXmlTemplates.GET_PENDING_SALES_ORDERS_XML);
        REPORTS.put("Pending Purchase Orders", TallyXmlTemplates.GET_PENDING_PURCHASE_ORDERS_XML);
        // The group summary template gets its group name once, at class load, which gives two
        // separate entries from one template.
        REPORTS.put("Group Summary - Sundry Debtors", TallyXmlTemplates.GET_GROUP_SUMMARY_XML.replace("##GROUP_NAME##", "Sundry Debtors"));
        REPORTS.put("Group Summary - Sundry Creditors", TallyXmlTemplates.GET_GROUP_SUMMARY_XML.replace("##GROUP_NAME##", "Sundry Creditors"));
        REPORTS.put("Pending Bills", TallyXmlTemplates.GET_PENDING_BILLS);
        REPORTS.put("Bills Receivable", TallyXmlTemplates.GET_BILLS_RECEIVABLE);
        REPORTS.put("Bills Payable", TallyXmlTemplates.GET_BILLS_PAYABLE);
        REPORTS.put("Stock Summary", TallyXmlTemplates.GET_STOCK_SUMMARY);
        REPORTS.put("Stock Group Wise", TallyXmlTemplates.GET_STOCK_GROUP_WISE);
        REPORTS.put("Stock Godown Wise", TallyXmlTemplates.GET_STOCK_GODOWN_WISE);
        REPORTS.put("Stock Movement Wise", TallyXmlTemplates.GET_STOCK_MOVEMENT_WISE);
    }

    private static final XmlMapper xmlMapper = new XmlMapper();

    public static void syncReports(String companyId, String companyName, SyncProgressListener listener) {
        // An exception from fetching the years isn't caught here and goes to the caller.
        List<FinancialYearDTO> years = ApiService.getFinancialYears(companyId);
        if (years.isEmpty()) {
            System.out.println("[REPORTS] No financial years for " + companyName + "; skipping reports.");
            listener.onProgress("Reports Sync", 1.0, "No financial years to sync reports for.");
            return;
        }
        int done = 0;
        // Every report runs for every year: 3 years with 14 entries gives 42 steps.
        int total = years.size() * REPORTS.size();
        int failed = 0;
        for (FinancialYearDTO year : years) {
            // BASIC_ISO_DATE writes yyyyMMdd, so 1 April 2023 becomes 20230401.
            String from = year.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE);
            String to = year.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE);
            for (Map.Entry<String, String> report : REPORTS.entrySet()) {
                try {
                    String xml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort, report.getValue()
                            .replace("##COMPANY_NAME##", AlterIdWindows.escapeXml(companyName))
                            .replace("##FROM_DATE##", from).replace("##TO_DATE##", to));
                    // The cleaned XML is read into a Jackson tree, and the tree's toString gives
                    // its JSON text.
                    String json = xmlMapper.readTree(TallyXmlParser.stripInvalidChars(xml)
                            .getBytes(StandardCharsets.UTF_8)).toString();
                    ApiService.uploadReportData(companyId, report.getKey(), json, year.getFinancialYear());
                } catch (Exception e) {
                    failed++;
                    System.err.println("[REPORTS] " + report.getKey() + " " + year.getFinancialYear() + " failed: " + e.getMessage());
                }
                // done also counts failures, so progress reaches 1.0 once every report/year pair
                // has been tried.
                done++;
                listener.onProgress("Reports Sync", (double) done / total,
                        report.getKey() + " (" + year.getFinancialYear() + ")");
            }
        }
        // With 42 attempts and 2 failures, the summary reads "Synced 40 reports; 2 failed."
        listener.onProgress("Reports Sync", 1.0, failed == 0 ? "Synced " + total + " reports."
                : "Synced " + (total - failed) + " reports; " + failed + " failed.");
    }
}
