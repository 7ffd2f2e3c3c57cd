/*
 * Pulls the master data of one company out of a running Tally instance through its XML request
 * interface and uploads each kind to the backend in a fixed order. It first refreshes the company
 * record to learn the product name and version. That result decides three things: whether ledgers
 * and stock items sync incrementally, which voucher-type request is sent, and whether tax units
 * are fetched at all. Each simple master uses an inline TDL report, a MasterParser method and an
 * ApiService upload, then stores a timestamp through SyncStateManager. A caller-requested full
 * sync ends by sending the current GUIDs of every type to the backend.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.master.CostCentreDTO;
import com.pridevio.connector.dto.master.GodownDTO;
import com.pridevio.connector.dto.master.GroupDTO;
import com.pridevio.connector.dto.master.StockCategoryDTO;
import com.pridevio.connector.dto.master.StockGroupDTO;
import com.pridevio.connector.dto.master.TaxUnitDTO;
import com.pridevio.connector.dto.master.UnitDTO;
import com.pridevio.connector.dto.master.VoucherTypeDTO;
import com.pridevio.connector.service.ApiService;
import com.pridevio.connector.service.TallyService;
import com.pridevio.connector.util.AppState;
import com.pridevio.connector.util.TallyXmlParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates the sequential syncing of all Tally master types.
 * Syncs in order: Groups → Ledgers → Units → Stock Items → Godowns →
 * Stock Groups → Stock Categories → Cost Centres → Voucher Types → Tax Units.
 */
public class MasterSyncCoordinator {

    /**
     * Sync all master types sequentially.
     * If isFullSync is true, ignores alterId and fetches all records,
     * then performs a reconciliation pass for deleted masters.
     */
    public static Map<String, Integer> syncAllMasters(String companyId, String companyName, boolean isFullSync,
            SyncProgressListener listener) {
        // Keys are the stats names the caller reads. Groups, units, godowns, stock groups, stock
        // categories, cost centres, voucher types and tax units only get an entry when their
        // parsed list is non-empty. Ledgers and stock items always get one once their step
        // returns, even for a count of zero. The map is returned from both the success path and
        // the catch, so a failure part-way yields whatever entries were added before it.
        Map<String, Integer> syncCounts = new HashMap<>();
        // Running sum of every count put into syncCounts, including zero counts from the ledger
        // and stock item steps. It is written under statsMasters only after every step and the
        // optional reconciliation have run, so the catch path returns per-master keys but never a
        // total.
        int totalSynced = 0;
        // Both start as empty strings rather than null, so the version checks further down still
        // run when the company refresh fails or no company matches. With an empty version and a
        // product name without the prime marker, alterId stays supported and tax units are still
        // requested.
        String tallyVersion = "";
        // The product name is tested for the substring prime, ignoring case, in two places below.
        // A match bypasses both the alterId version test and the pre-GST version test.
        String tallyProduct = "";
        // One outer try covers the whole sequence. Any exception from a request, a parser or an
        // upload skips every later master, reports the message to the listener and returns the
        // partial counts instead of propagating to the caller.
        try {
            // Fetch Company Info to get PhoneNumber, LastVoucherDate and Version
            listener.onProgress("Refreshing Company Info", 0.0, "Syncing latest company details...");
            // Nested try so that a failed company refresh is only logged. The master steps still
            // run, with version and product left at whatever they held when the failure happened.
            // It runs before any master step because every version-based decision below reads what
            // it sets.
            try {
                // This collection request has no SVCURRENTCOMPANY, so it exports every company
                // Tally has loaded, and the wanted one is picked by GUID afterwards. Each COMPUTE
                // names an output tag. FINANCIALYEARFROM and FINANCIALYEARTO come from the
                // ##SVFromDate and ##SVToDate system variables, and ADDRESS joins every address
                // line through $$FullList. PRODUCTVERSION and PRODUCTNAME come from $$prodinfo,
                // and they are the only values this method reads back for its own decisions.
                String companyXml = TallyService.sendRequest(
                        AppState.tallyIp,
                        AppState.tallyPort,
                        "            <ENVELOPE>\n" +
                                "    <HEADER>\n" +
                                "        <VERSION>1</VERSION>\n" +
                                "        <TALLYREQUEST>EXPORT</TALLYREQUEST>\n" +
                                "        <TYPE>COLLECTION</TYPE>\n" +
                                "        <ID>CompanyCollection</ID>\n" +
                                "    </HEADER>\n" +
                                "    <BODY>\n" +
                                "        <DESC>\n" +
                                "            <STATICVARIABLES>\n" +
                                "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                                "            </STATICVARIABLES>\n" +
                                "            <TDL>\n" +
                                "                <TDLMESSAGE>\n" +
                                "                    <COLLECTION NAME=\"CompanyCollection\">\n" +
                                "                        <TYPE>Company</TYPE>\n" +
                                "                        <FETCH>Name, GUID, BooksFrom, EndingAt, GstRegistrationNumber, IncomeTaxNumber, PhoneNumber, LastVoucherDate, IsSepActualBilledQty, IsDiscountOn, IsCostCentresOn, IsInventoryOn, IsAccountingOn, IsPayrollOn, CompanyCIN, IsBillWiseOn, IsBatchesOn, FormalName, BasicCompanyFormalName, Address, GSTOURENTITIES.*, Email, StateName, MobileNumbers</FETCH>\n"
                                +
                                "                        <COMPUTE>NAME: $Name</COMPUTE>\n" +
                                "                        <COMPUTE>GUID: $GUID</COMPUTE>\n" +
                                "                        <COMPUTE>BOOKSFROM: $BooksFrom</COMPUTE>\n" +
                                "                        <COMPUTE>BOOKSTO: $EndingAt</COMPUTE>\n" +
                                "                        <COMPUTE>FINANCIALYEARFROM: ##SVFromDate</COMPUTE>\n" +
                                "                        <COMPUTE>FINANCIALYEARTO: ##SVToDate</COMPUTE>\n" +
                                "                        <COMPUTE>GSTIN: $GstRegistrationNumber</COMPUTE>\n" +
                                "                        <COMPUTE>PAN: $IncomeTaxNumber</COMPUTE>\n" +
                                "                        <COMPUTE>PHONE: $PhoneNumber</COMPUTE>\n" +
                                "                        <COMPUTE>LASTVOUCHERDATE: $LastVoucherDate</COMPUTE>\n" +
                                "                        <COMPUTE>ISSEPACTUALBILLEDQTY: $IsSepActualBilledQty</COMPUTE>\n" +
                                "                        <COMPUTE>ISDISCOUNTON: $IsDiscountOn</COMPUTE>\n" +
                                "                        <COMPUTE>ISCOSTCENTRESON: $IsCostCentresOn</COMPUTE>\n" +
                                "                        <COMPUTE>ISINVENTORYON: $IsInventoryOn</COMPUTE>\n" +
                                "                        <COMPUTE>ISACCOUNTINGON: $IsAccountingOn</COMPUTE>\n" +
                                "                        <COMPUTE>ISPAYROLLON: $IsPayrollOn</COMPUTE>\n" +
                                "                        <COMPUTE>CINNUMBER: $CompanyCIN</COMPUTE>\n" +
                                "                        <COMPUTE>ISBILLWISEON: $IsBillWiseOn</COMPUTE>\n" +
                                "                        <COMPUTE>ISBATCHESON: $IsBatchesOn</COMPUTE>\n" +
                                "                        <COMPUTE>FORMALNAME: $BasicCompanyFormalName</COMPUTE>\n" +
                                "                        <COMPUTE>BASECURRENCY: $FormalName</COMPUTE>\n" +
                                "                        <COMPUTE>ADDRESS: $$FullList:Address:$Address</COMPUTE>\n" +
                                "                        <COMPUTE>EMAIL: $Email</COMPUTE>\n" +
                                "                        <COMPUTE>STATENAME: $StateName</COMPUTE>\n" +
                                "                        <COMPUTE>PRODUCTVERSION: $$prodinfo:ProdMajorRelease</COMPUTE>\n" +
                                "                        <COMPUTE>PRODUCTNAME: $$prodinfo:ProdName</COMPUTE>\n" +
                                "                        <COMPUTE>MOBILE: $MobileNumbers</COMPUTE>\n" +
                                "                    </COLLECTION>\n" +
                                "                </TDLMESSAGE>\n" +
                                "            </TDL>\n" +
                                "        </DESC>\n" +
                                "    </BODY>\n" +
                                "</ENVELOPE>\n");
                // parseCompanies turns the response into Company models. Their
                // getTallyProductVersion and getTallyProductName getters supply the two values
                // that steer the rest of the sync.
                java.util.List<com.pridevio.connector.model.Company> companies = TallyXmlParser
                        .parseCompanies(companyXml);
                if (!companies.isEmpty()) {
                    for (com.pridevio.connector.model.Company c : companies) {
                        // Case-insensitive match between the companyId argument and each parsed
                        // company's GUID. The first match wins, and the break stops the loop. When
                        // nothing matches, no company update is sent and the version fields keep
                        // their empty defaults. A null companyId throws here, and the surrounding
                        // catch reduces that to a log line.
                        if (companyId.equalsIgnoreCase(c.getGuid())) {
                            // Pushes the refreshed company record to the backend before any master
                            // is synced. If this call throws, the version and product assignments
                            // after it are skipped, and the sync continues on the empty defaults.
                            ApiService.updateCompanyInfo(c);
                            // Track Tally version for fallback logic
                            tallyVersion = c.getTallyProductVersion();
                            // A null product name skips the whole alterId test, leaving support
                            // on. The pre-GST test later still reaches its version-parsing branch,
                            // because there only a name containing prime bypasses it.
                            tallyProduct = c.getTallyProductName();
                            // With no GUID match this line never prints. Its absence in the log
                            // therefore means either the comparison found nothing or the refresh
                            // failed before this point.
                            System.out.println("[SYNC] Detected Tally: " + tallyProduct + " (" + tallyVersion + ")");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged; the stack trace is not. Whatever version
                // and product were set before the failure stay in effect, which is normally the
                // empty pair.
                System.err.println("[SYNC] Failed to refresh company info: " + e.getMessage());
            }

            // Baseline check for older versions (e.g. version <= 4.93)
            // that do not support alterId on master objects
            boolean isAlterIdSupported = true;
            // Only product names that do not contain prime, in any case, get the version test.
            // Trace: a version of 4.93 parses to 4.93, which is not above 4.93, so support turns
            // off. A version of 6.1 parses to 6.1 and leaves support on. An empty version skips
            // parsing entirely and leaves support on.
            if (tallyProduct != null && !tallyProduct.toLowerCase().contains("prime")) {
                // Try to parse version as double if it's a classic version like 4.9
                try {
                    // A null or empty version carries no information, so the default of supported
                    // stands and no exception path is entered.
                    if (tallyVersion != null && !tallyVersion.isEmpty()) {
                        // Double.parseDouble accepts only a plain decimal number, optionally with
                        // surrounding whitespace. Any version text with extra characters throws
                        // NumberFormatException, which sends control to the substring fallback in
                        // the catch below.
                        double v = Double.parseDouble(tallyVersion);
                        // Versions 4.93 and below are treated as not supporting alterId
                        if (v <= 4.93) {
                            // The boundary is inclusive: exactly 4.93 turns support off, 4.9 and 3
                            // do too, while 4.931 or 5 keep it on.
                            isAlterIdSupported = false;
                        }
                    }
                } catch (Exception e) {
                    // If parsing fails, default to true unless version contains 4.9, 4.8 or 4.7
                    if (tallyVersion != null
                            && (tallyVersion.contains("4.9") || tallyVersion.contains("4.8")
                                    || tallyVersion.contains("4.7"))) {
                        // Substring fallback for version text that did not parse. Support is
                        // turned off only when 4.9, 4.8 or 4.7 appears anywhere in the text, so
                        // any other unparseable text keeps the default of supported.
                        isAlterIdSupported = false;
                    }
                }
            }

            // Only logs. The fallback itself happens wherever isAlterIdSupported is read below.
            // The ledger and stock item steps take their full variant, and the voucher-type
            // request drops its bank-detail fields.
            if (!isAlterIdSupported) {
                System.out.println("[SYNC] Warning: Tally version " + tallyVersion
                        + " does not support alterId for masters. Falling back to Full Sync.");
            }

            // Groups
            listener.onProgress("Syncing Groups", 0.1, "Syncing Groups...");
            // The groups request defines its own report, form, part, line and field chain.
            // GroupCollection supplies the rows, GroupLine writes one GROUP element per row under
            // a GROUPS root, and each LEFTFIELDS entry becomes a child tag. Boolean properties are
            // rendered as Yes or No text, and the parent GUID comes from the ParentGUID COMPUTE in
            // the collection. There is no alterId filter, so every group is exported on every run.
            // The company name is escaped before it replaces the placeholder, so characters such
            // as & or < do not break the envelope.
            String groupsXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>Group Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"Group Export\">\n" +
                            "                        <FORMS>GroupForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"GroupForm\">\n" +
                            "                        <TOPPARTS>GroupPart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"GROUPS\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"GroupPart\">\n" +
                            "                        <TOPLINES>GroupLine</TOPLINES>\n" +
                            "                        <REPEAT>GroupLine : GroupCollection</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"GroupLine\">\n" +
                            "                        <XMLTAG>\"GROUP\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            GroupNameField,\n" +
                            "                            ParentField,\n" +
                            "                            ParentGUIDField,\n" +
                            "                            GUIDField,\n" +
                            "                            IsPrimaryField,\n" +
                            "                            IsRevenueField,\n" +
                            "                            IsDeemedPositiveField,\n" +
                            "                            AffectsGrossProfitField,\n" +
                            "                            IsReservedField,\n" +
                            "                            SortPositionField\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- GROUP DATA -->\n" +
                            "                    <FIELD NAME=\"GroupNameField\">\n" +
                            "                        <SET>$Name</SET>\n" +
                            "                        <XMLTAG>\"NAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"ParentField\">\n" +
                            "                        <SET>$Parent</SET>\n" +
                            "                        <XMLTAG>\"PARENT\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- Parent GUID -->\n" +
                            "                    <FIELD NAME=\"ParentGUIDField\">\n" +
                            "                        <SET>$ParentGUID</SET>\n" +
                            "                        <XMLTAG>\"PARENTGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"GUIDField\">\n" +
                            "                        <SET>$GUID</SET>\n" +
                            "                        <XMLTAG>\"GUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"IsPrimaryField\">\n" +
                            "                        <SET>IF $IsPrimary THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"PRIMARY\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- ✅ IS REVENUE -->\n" +
                            "                    <FIELD NAME=\"IsRevenueField\">\n" +
                            "                        <SET>IF $IsRevenue THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISREVENUE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"NatureField\">\n" +
                            "                        <SET>$GroupNature</SET>\n" +
                            "                        <XMLTAG>\"NATURE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"IsReservedField\">\n" +
                            "                        <SET>IF $IsReserved THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISRESERVED\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"SortPositionField\">\n" +
                            "                        <SET>$SortPosition</SET>\n" +
                            "                        <XMLTAG>\"SORTPOSITION\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- IS DEEMED POSITIVE -->\n" +
                            "                    <FIELD NAME=\"IsDeemedPositiveField\">\n" +
                            "                        <SET>IF $IsDeemedPositive THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISDEEMEDPOSITIVE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- AFFECTS GROSS PROFIT -->\n" +
                            "                    <FIELD NAME=\"AffectsGrossProfitField\">\n" +
                            "                        <SET>IF $AffectsGrossProfit THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"AFFECTSGROSSPROFIT\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"GroupCollection\">\n" +
                            "                        <TYPE>Group</TYPE>\n" +
                            "                        <!-- COMPUTES -->\n" +
                            "                        <COMPUTE>ParentGUID : $Parent.GUID</COMPUTE>\n" +
                            "                        <FETCH>\n" +
                            "                            Name,\n" +
                            "                            Parent,\n" +
                            "                            GUID,\n" +
                            "                            Parent.GUID,\n" +
                            "                            IsPrimary,\n" +
                            "                            IsRevenue,\n" +
                            "                            IsDeemedPositive,\n" +
                            "                            AffectsGrossProfit,\n" +
                            "                            IsReserved,\n" +
                            "                            SortPosition\n" +
                            "                        </FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));


            // Logs only the length of the response, or the word null when sendRequest returned
            // null, instead of the response text.
            System.out.println("[SYNC] Groups XML Response: " + (groupsXml != null ? groupsXml.length() : "null"));
            java.util.List<GroupDTO> groups = MasterParser.parseGroups(groupsXml);
            // The parsed count is logged before the upload, so a failing upload still leaves the
            // size of the batch in the log just above the error.
            System.out.println("[SYNC] Parsed " + groups.size() + " groups. Uploading to backend...");
            // An empty result skips the upload, the state timestamp and the count entry together.
            // A company with no groups therefore keeps its previous Groups timestamp and gets no
            // statsMastersGroups key.
            if (!groups.isEmpty()) {
                // The whole list goes to the backend in one call. Groups are uploaded before the
                // ledger step that follows.
                ApiService.uploadGroups(groups);
                // The timestamp is the current time in milliseconds, as a string, written only
                // after the upload call returns. If uploadGroups throws, the outer catch fires and
                // this state is not advanced. The label matches the one reconcileAllMasters sends
                // for the same type, as do all ten labels written to SyncStateManager in this
                // method.
                SyncStateManager.updateMasterState(companyId, "Groups", String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersGroups", groups.size());
                totalSynced += groups.size();
            }

            // Ledgers
            listener.onProgress("Syncing Ledgers", 0.3, "Fetching ledgers...");
            // Ledgers are delegated to LedgerSyncCoordinator, which returns the number synced. The
            // incremental path runs only when alterId is supported and the caller did not ask for
            // a full sync. Every other combination goes to syncLedgersFull. That method receives
            // !isAlterIdSupported: a caller-requested full sync on a version with support passes
            // false, and a version-forced fallback passes true.
            int syncedLedgers;
            if (isAlterIdSupported && !isFullSync) {
                syncedLedgers = LedgerSyncCoordinator.syncLedgersIncremental(companyId, companyName,
                        new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // Rescales the child's 0 to 1 progress into this method's 0.3 to
                                // 0.5 band. A child report of 0.5 becomes 0.3 + 0.1 = 0.4, and 1.0
                                // becomes 0.5. Task and message pass through unchanged.
                                listener.onProgress(task, 0.3 + (progress * 0.2), message);
                            }
                        });
            } else {
                // If alterId not supported, pass true to force a full sync
                syncedLedgers = LedgerSyncCoordinator.syncLedgersFull(companyId, companyName, !isAlterIdSupported,
                        new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // Same 0.3 to 0.5 band as the incremental branch, so the parent
                                // listener sees the same range whichever ledger method runs.
                                listener.onProgress(task, 0.3 + (progress * 0.2), message);
                            }
                        });
            }
            // Unlike the simple masters, ledger state and count are recorded whatever number came
            // back, including zero. Once this step returns, statsMastersLedgers is always present.
            SyncStateManager.updateMasterState(companyId, "Ledgers", String.valueOf(System.currentTimeMillis()));
            syncCounts.put("statsMastersLedgers", syncedLedgers);
            totalSynced += syncedLedgers;

            // Units
            listener.onProgress("Syncing Units", 0.6, "Syncing Units...");
            // Unit export follows the same report chain as groups. The collection also names
            // DSPUnit in its USE clause. Compound units carry first unit, second unit and
            // conversion as separate tags, and IsCompound is rendered as Yes or No. No alterId
            // filter is applied, so all units are exported on each run.
            String unitsXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>Unit Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"Unit Export\">\n" +
                            "                        <FORMS>UnitForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"UnitForm\">\n" +
                            "                        <TOPPARTS>UnitPart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"UNITS\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"UnitPart\">\n" +
                            "                        <TOPLINES>UnitLine</TOPLINES>\n" +
                            "                        <REPEAT>UnitLine : UnitCollection</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"UnitLine\">\n" +
                            "                        <XMLTAG>\"UNIT\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            UnitName,\n" +
                            "                            UnitGuid,\n" +
                            "                            UnitSymbol,\n" +
                            "                            UnitDecimal,\n" +
                            "                            IsCompound,\n" +
                            "                            FirstUnit,\n" +
                            "                            SecondUnit,\n" +
                            "                            ConversionFactor\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- FIELDS -->\n" +
                            "                    <FIELD NAME=\"UnitName\"><SET>$Name</SET><XMLTAG>\"NAME\"</XMLTAG></FIELD>\n" +
                            "                    <FIELD NAME=\"UnitGuid\"><SET>$GUID</SET><XMLTAG>\"GUID\"</XMLTAG></FIELD>\n" +
                            "                    <FIELD NAME=\"UnitSymbol\"><SET>$Symbol</SET><XMLTAG>\"SYMBOL\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"UnitDecimal\"><SET>$DecimalPlaces</SET><XMLTAG>\"DECIMALPLACES\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"IsCompound\"><SET>IF $IsCompound THEN \"Yes\" ELSE \"No\"</SET><XMLTAG>\"ISCOMPOUND\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"FirstUnit\"><SET>$FirstUnit</SET><XMLTAG>\"FIRSTUNIT\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"SecondUnit\"><SET>$SecondUnit</SET><XMLTAG>\"SECONDUNIT\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"ConversionFactor\"><SET>$Conversion</SET>"
                            + "<XMLTAG>\"CONVERSION\"</XMLTAG></FIELD>\n" +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"UnitCollection\">\n" +
                            "                        <TYPE>Unit</TYPE>\n" +
                            "                        <USE>DSPUnit</USE>\n" +
                            "                        <FETCH>Name, GUID, Symbol, DecimalPlaces, IsCompound, FirstUnit, SecondUnit, Conversion</FETCH>\n"
                            +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));
            // Writes the whole units response to standard output, where the groups step logs only
            // its length.
            System.out.println("[Tally] " + unitsXml);
            java.util.List<UnitDTO> units = MasterParser.parseUnits(unitsXml);
            System.out.println("[SYNC] Parsed " + units.size() + " units. Uploading to backend...");
            // Same empty rule as groups: no units means no upload, no Units timestamp and no
            // statsMastersUnits entry.
            if (!units.isEmpty()) {
                ApiService.uploadUnits(units);
                SyncStateManager.updateMasterState(companyId, "Units", String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersUnits", units.size());
                totalSynced += units.size();
            }

            // Stock Items
            listener.onProgress("Syncing Stock Items", 0.8, "Fetching stock items...");
            // Stock items follow the ledger pattern, with child progress mapped into 0.8 to 0.9.
            // syncStockItemsFull takes no fallback flag, so a version-forced full sync and a
            // caller-requested one call it the same way.
            int syncedStockItems;
            if (isAlterIdSupported && !isFullSync) {
                syncedStockItems = StockItemSyncCoordinator.syncStockItemsIncremental(companyId, companyName,
                        new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // A child report of 0.5 maps to 0.8 + 0.05 = 0.85. The band ends
                                // at 0.9, where the godown step reports its start.
                                listener.onProgress(task, 0.8 + (progress * 0.1), message);
                            }
                        });
            } else {
                syncedStockItems = StockItemSyncCoordinator.syncStockItemsFull(companyId, companyName,
                        new SyncProgressListener() {
                            @Override
                            public void onProgress(String task, double progress, String message) {
                                // Same 0.8 to 0.9 mapping as the incremental branch above.
                                listener.onProgress(task, 0.8 + (progress * 0.1), message);
                            }
                        });
            }
            // Recorded unconditionally like ledgers: a zero count still writes the StockItems
            // timestamp and a statsMastersStockItems entry.
            SyncStateManager.updateMasterState(companyId, "StockItems", String.valueOf(System.currentTimeMillis()));
            syncCounts.put("statsMastersStockItems", syncedStockItems);
            totalSynced += syncedStockItems;

            // Godowns
            listener.onProgress("Syncing Godowns", 0.9, "Syncing Godowns...");
            // The godown collection computes GdParentGUID from $Parent.GUID, and the GdParentGuid
            // field reads that computed name. The COMPUTE and the field's SET must therefore name
            // the same method. The parent name comes straight from $Parent. As with the other
            // simple masters, the full list is exported every run.
            String godownsXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>Godown Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"Godown Export\">\n" +
                            "                        <FORMS>GodownForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"GodownForm\">\n" +
                            "                        <TOPPARTS>GodownPart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"GODOWNS\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"GodownPart\">\n" +
                            "                        <TOPLINES>GodownLine</TOPLINES>\n" +
                            "                        <REPEAT>GodownLine : GodownCollection</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"GodownLine\">\n" +
                            "                        <XMLTAG>\"GODOWN\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            GdName,\n" +
                            "                            GdGuid,\n" +
                            "                            GdParent,\n" +
                            "                            GdParentGuid\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- FIELDS -->\n" +
                            "                    <FIELD NAME=\"GdName\"><SET>$Name</SET><XMLTAG>\"NAME\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"GdGuid\"><SET>$GUID</SET><XMLTAG>\"GUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"GdParent\"><SET>$Parent</SET><XMLTAG>\"PARENT\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"GdParentGuid\"><SET>$GdParentGUID</SET><XMLTAG>\"PARENTGUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"GodownCollection\">\n" +
                            "                        <TYPE>Godown</TYPE>\n" +
                            "                        <COMPUTE>GdParentGUID : $Parent.GUID</COMPUTE>\n" +
                            "                        <FETCH>Name, GUID, Parent, Parent.GUID</FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));
            java.util.List<GodownDTO> godowns = MasterParser.parseGodowns(godownsXml);
            // Godowns log their parsed count. The stock group, stock category, cost centre,
            // voucher type and tax unit steps that follow do not, so only the stats map shows how
            // many of those were synced.
            System.out.println("[SYNC] Parsed " + godowns.size() + " godowns. Uploading to backend...");
            // No godowns means no upload, no Godowns timestamp and no statsMastersGodowns key.
            if (!godowns.isEmpty()) {
                ApiService.uploadGodowns(godowns);
                // The timestamp advances only after uploadGodowns returns. An exception there
                // jumps to the outer catch, and every master after godowns is skipped for this
                // run.
                SyncStateManager.updateMasterState(companyId, "Godowns", String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersGodowns", godowns.size());
                totalSynced += godowns.size();
            }

            // Stock Groups
            listener.onProgress("Syncing Stock Groups", 0.92, "Syncing Stock Groups...");
            // Stock groups use the same parent-GUID pattern as godowns, under the computed name
            // SgParentGUID. They add a reserved flag rendered as Yes or No. The REPEAT entry ties
            // StockGroupLine to StockGroupCollection by name, so renaming either side means
            // renaming both.
            String stockGroupsXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>StockGroup Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"StockGroup Export\">\n" +
                            "                        <FORMS>StockGroupForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"StockGroupForm\">\n" +
                            "                        <TOPPARTS>StockGroupPart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"STOCKGROUPS\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"StockGroupPart\">\n" +
                            "                        <TOPLINES>StockGroupLine</TOPLINES>\n" +
                            "                        <REPEAT>StockGroupLine : StockGroupCollection</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"StockGroupLine\">\n" +
                            "                        <XMLTAG>\"STOCKGROUP\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            SgName,\n" +
                            "                            SgGuid,\n" +
                            "                            SgParent,\n" +
                            "                            SgParentGuid,\n" +
                            "                            SgIsReserved\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- FIELDS -->\n" +
                            "                    <FIELD NAME=\"SgName\"><SET>$Name</SET><XMLTAG>\"NAME\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"SgGuid\"><SET>$GUID</SET><XMLTAG>\"GUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"SgParent\"><SET>$Parent</SET><XMLTAG>\"PARENT\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"SgParentGuid\"><SET>$SgParentGUID</SET>"
                            + "<XMLTAG>\"PARENTGUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"SgIsReserved\"><SET>IF $IsReserved THEN \"Yes\" ELSE \"No\"</SET><XMLTAG>\"ISRESERVED\"</XMLTAG></FIELD>\n"
                            +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"StockGroupCollection\">\n" +
                            "                        <TYPE>StockGroup</TYPE>\n" +
                            "                        <COMPUTE>SgParentGUID : $Parent.GUID</COMPUTE>\n" +
                            "                        <FETCH>Name, GUID, Parent, Parent.GUID, IsReserved</FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));
            java.util.List<StockGroupDTO> stockGroups = MasterParser.parseStockGroups(stockGroupsXml);
            // An empty stock group list leaves the previous StockGroups timestamp in place and
            // adds no statsMastersStockGroups key, the same outcome as for the earlier simple
            // masters.
            if (!stockGroups.isEmpty()) {
                ApiService.uploadStockGroups(stockGroups);
                SyncStateManager.updateMasterState(companyId, "StockGroups",
                        String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersStockGroups", stockGroups.size());
                totalSynced += stockGroups.size();
            }

            // Stock Categories
            listener.onProgress("Syncing Stock Categories", 0.94, "Syncing Stock Categories...");
            // Stock categories repeat the godown layout with the computed name ScParentGUID. Their
            // collection is called StockCategoryColl, and the REPEAT entry names it exactly, so a
            // rename has to change both places.
            String stockCatsXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>StockCategory Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"StockCategory Export\">\n" +
                            "                        <FORMS>StockCategoryForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"StockCategoryForm\">\n" +
                            "                        <TOPPARTS>StockCategoryPart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"STOCKCATEGORIES\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"StockCategoryPart\">\n" +
                            "                        <TOPLINES>StockCategoryLine</TOPLINES>\n" +
                            "                        <REPEAT>StockCategoryLine : StockCategoryColl</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"StockCategoryLine\">\n" +
                            "                        <XMLTAG>\"STOCKCATEGORY\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            ScName,\n" +
                            "                            ScGuid,\n" +
                            "                            ScParent,\n" +
                            "                            ScParentGuid\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- FIELDS -->\n" +
                            "                    <FIELD NAME=\"ScName\"><SET>$Name</SET><XMLTAG>\"NAME\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"ScGuid\"><SET>$GUID</SET><XMLTAG>\"GUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"ScParent\"><SET>$Parent</SET><XMLTAG>\"PARENT\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"ScParentGuid\"><SET>$ScParentGUID</SET>"
                            + "<XMLTAG>\"PARENTGUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"StockCategoryColl\">\n" +
                            "                        <TYPE>StockCategory</TYPE>\n" +
                            "                        <COMPUTE>ScParentGUID : $Parent.GUID</COMPUTE>\n" +
                            "                        <FETCH>Name, GUID, Parent, Parent.GUID</FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));
            java.util.List<StockCategoryDTO> stockCats = MasterParser.parseStockCategories(stockCatsXml);
            if (!stockCats.isEmpty()) {
                // The upload receives the whole list at once. Its timestamp and count follow only
                // if it returns normally.
                ApiService.uploadStockCategories(stockCats);
                SyncStateManager.updateMasterState(companyId, "StockCategories",
                        String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersStockCategories", stockCats.size());
                totalSynced += stockCats.size();
            }

            // Cost Centres
            listener.onProgress("Syncing Cost Centres", 0.96, "Syncing Cost Centres...");
            // Cost centres export the category under the tag CATEGORYNAME and a reserved flag as
            // Yes or No. Unlike godowns, stock groups and stock categories, this request has no
            // parent or parent GUID field.
            String costCentresXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    ("<ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>CostCentre Export</ID>\n" +
                            "    </HEADER>\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"CostCentre Export\">\n" +
                            "                        <FORMS>CostCentreForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"CostCentreForm\">\n" +
                            "                        <TOPPARTS>CostCentrePart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"COSTCENTRES\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"CostCentrePart\">\n" +
                            "                        <TOPLINES>CostCentreLine</TOPLINES>\n" +
                            "                        <REPEAT>CostCentreLine : CostCentreColl</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"CostCentreLine\">\n" +
                            "                        <XMLTAG>\"COSTCENTRE\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            CcName,\n" +
                            "                            CcGuid,\n" +
                            "                            CcCategory,\n" +
                            "                            CcIsReserved\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "                    <!-- FIELDS -->\n" +
                            "                    <FIELD NAME=\"CcName\"><SET>$Name</SET><XMLTAG>\"NAME\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"CcGuid\"><SET>$GUID</SET><XMLTAG>\"GUID\"</XMLTAG></FIELD>\n"
                            +
                            "                    <FIELD NAME=\"CcCategory\"><SET>$Category</SET>"
                            + "<XMLTAG>\"CATEGORYNAME\"</XMLTAG></FIELD>\n" +
                            "                    <FIELD NAME=\"CcIsReserved\"><SET>IF $IsReserved THEN \"Yes\" ELSE \"No\"</SET><XMLTAG>\"ISRESERVED\"</XMLTAG></FIELD>\n"
                            +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"CostCentreColl\">\n" +
                            "                        <TYPE>CostCentre</TYPE>\n" +
                            "                        <FETCH>Name, GUID, Category, IsReserved</FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n")
                    .replace("##COMPANY_NAME##", escapeXml(companyName)));
            java.util.List<CostCentreDTO> costCentres = MasterParser.parseCostCentres(costCentresXml);
            // Same rule as the other simple masters: an empty cost centre list skips upload,
            // timestamp and count.
            if (!costCentres.isEmpty()) {
                ApiService.uploadCostCentres(costCentres);
                SyncStateManager.updateMasterState(companyId, "CostCentres",
                        String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersCostCentres", costCentres.size());
                totalSynced += costCentres.size();
            }

            // Voucher Types
            listener.onProgress("Syncing Voucher Types", 0.98, "Syncing Voucher Types...");
            // The two templates differ only in bank detail. The template for versions with alterId
            // support adds VtBankIfsc and VtBankBranch, which call $$LedgerField on the ledger
            // named in VchPrintBankName to fill BANKIFSC and BANKBRANCH, and its FETCH also lists
            // IsDeleted. The other template omits those two fields and IsDeleted. For a version
            // judged to lack alterId support, the voucher-type response therefore carries no bank
            // tags. Both templates emit the closing balance as text through $$String.
            String vchTypeTemplate = isAlterIdSupported ? "            <ENVELOPE>\n" +
                    "    <HEADER>\n" +
                    "        <VERSION>1</VERSION>\n" +
                    "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                    "        <TYPE>Data</TYPE>\n" +
                    "        <ID>VoucherType Export</ID>\n" +
                    "    </HEADER>\n" +
                    "\n" +
                    "    <BODY>\n" +
                    "        <DESC>\n" +
                    "            <STATICVARIABLES>\n" +
                    "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                    "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                    "            </STATICVARIABLES>\n" +
                    "            <TDL>\n" +
                    "                <TDLMESSAGE>\n" +
                    "\n" +
                    "                    <!-- REPORT -->\n" +
                    "                    <REPORT NAME=\"VoucherType Export\">\n" +
                    "                        <FORMS>VoucherTypeForm</FORMS>\n" +
                    "                    </REPORT>\n" +
                    "\n" +
                    "                    <!-- FORM -->\n" +
                    "                    <FORM NAME=\"VoucherTypeForm\">\n" +
                    "                        <TOPPARTS>VoucherTypePart</TOPPARTS>\n" +
                    "                        <XMLTAG>\"VOUCHERTYPES\"</XMLTAG>\n" +
                    "                    </FORM>\n" +
                    "\n" +
                    "                    <!-- PART -->\n" +
                    "                    <PART NAME=\"VoucherTypePart\">\n" +
                    "                        <TOPLINES>VoucherTypeLine</TOPLINES>\n" +
                    "                        <REPEAT>VoucherTypeLine : VoucherTypeColl</REPEAT>\n" +
                    "                        <SCROLLED>Vertical</SCROLLED>\n" +
                    "                    </PART>\n" +
                    "\n" +
                    "                    <!-- LINE -->\n" +
                    "                    <LINE NAME=\"VoucherTypeLine\">\n" +
                    "                        <XMLTAG>\"VOUCHERTYPE\"</XMLTAG>\n" +
                    "                        <LEFTFIELDS>\n" +
                    "                            CompanyNameField,\n" +
                    "                            CompanyGUIDField,\n" +
                    "                            VtName,\n" +
                    "                            VtGuid,\n" +
                    "                            VtParent,\n" +
                    "                            VtNumbering,\n" +
                    "                            VtIsInvoice,\n" +
                    "                            VtIsOptional,\n" +
                    "                            VtIsReserved,\n" +
                    "                            VtIsActive,\n" +
                    "                            VtClosingBalance,\n" +
                    "                            VtPrintDecl,\n" +
                    "                            VtPrintJuriscl,\n" +
                    "                            VtPrintBankName,\n" +
                    "                            VtBankIfsc,\n" +
                    "                            VtBankBranch\n" +
                    "                        </LEFTFIELDS>\n" +
                    "                    </LINE>\n" +
                    "\n" +
                    "                    <!-- COMPANY INFO -->\n" +
                    "                    <FIELD NAME=\"CompanyNameField\">\n" +
                    "                        <SET>$$CurrentCompany</SET>\n" +
                    "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                    "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                    "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- VOUCHER TYPE FIELDS -->\n" +
                    "                    <FIELD NAME=\"VtName\">\n" +
                    "                        <SET>$Name</SET>\n" +
                    "                        <XMLTAG>\"NAME\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtGuid\">\n" +
                    "                        <SET>$GUID</SET>\n" +
                    "                        <XMLTAG>\"GUID\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- PARENT VOUCHER TYPE (Hierarchy) -->\n" +
                    "                    <FIELD NAME=\"VtParent\">\n" +
                    "                        <SET>$Parent</SET>\n" +
                    "                        <XMLTAG>\"PARENT\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtNumbering\">\n" +
                    "                        <SET>$NumberingMethod</SET>\n" +
                    "                        <XMLTAG>\"NUMBERINGMETHOD\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtIsInvoice\">\n" +
                    "                        <SET>IF $IsInvoice THEN \"Yes\" ELSE \"No\"</SET>\n" +
                    "                        <XMLTAG>\"ISINVOICE\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtIsOptional\">\n" +
                    "                        <SET>IF $IsOptional THEN \"Yes\" ELSE \"No\"</SET>\n" +
                    "                        <XMLTAG>\"ISOPTIONAL\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtIsReserved\">\n" +
                    "                        <SET>IF $IsReserved THEN \"Yes\" ELSE \"No\"</SET>\n" +
                    "                        <XMLTAG>\"ISRESERVED\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- IS ACTIVE -->\n" +
                    "                    <FIELD NAME=\"VtIsActive\">\n" +
                    "                        <SET>IF $IsActive THEN \"Yes\" ELSE \"No\"</SET>\n" +
                    "                        <XMLTAG>\"ISACTIVE\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- VCH PRINT DECLARATION -->\n" +
                    "                    <FIELD NAME=\"VtPrintDecl\">\n" +
                    "                        <SET>$VCHPrintDecl</SET>\n" +
                    "                        <XMLTAG>\"VCHPRINTDECL\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- VCH PRINT JURISDICTION -->\n" +
                    "                    <FIELD NAME=\"VtPrintJuriscl\">\n" +
                    "                        <SET>$VCHPrintJurisdiction</SET>\n" +
                    "                        <XMLTAG>\"VCHPRINTJURISDICTION\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- SELECTED BANK NAME -->\n" +
                    "                    <FIELD NAME=\"VtPrintBankName\">\n" +
                    "                        <SET>$VchPrintBankName</SET>\n" +
                    "                        <XMLTAG>\"VCHPRINTBANKNAME\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- BANK DETAILS FROM SELECTED LEDGER -->\n" +
                    "                    <FIELD NAME=\"VtBankIfsc\">\n" +
                    "                        <SET>$$LedgerField:$VchPrintBankName:IFSCODE</SET>\n" +
                    "                        <XMLTAG>\"BANKIFSC\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <FIELD NAME=\"VtBankBranch\">\n" +
                    "                        <SET>$$LedgerField:$VchPrintBankName:BANKBRANCH</SET>\n" +
                    "                        <XMLTAG>\"BANKBRANCH\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- CLOSING BALANCE -->\n" +
                    "                    <FIELD NAME=\"VtClosingBalance\">\n" +
                    "                        <SET>$$String:$ClosingBalance</SET>\n" +
                    "                        <XMLTAG>\"CLOSINGBALANCE\"</XMLTAG>\n" +
                    "                    </FIELD>\n" +
                    "\n" +
                    "                    <!-- COLLECTION -->\n" +
                    "                    <COLLECTION NAME=\"VoucherTypeColl\">\n" +
                    "                        <TYPE>VoucherType</TYPE>\n" +
                    "                        <FETCH>\n" +
                    "                            Name,\n" +
                    "                            GUID,\n" +
                    "                            Parent,\n" +
                    "                            NumberingMethod,\n" +
                    "                            IsInvoice,\n" +
                    "                            IsOptional,\n" +
                    "                            IsReserved,\n" +
                    "                            IsDeleted,\n" +
                    "                            IsActive,\n" +
                    "                            ClosingBalance,\n" +
                    "                            VCHPrintDecl,\n" +
                    "                            VCHPrintJurisdiction,\n" +
                    "                            VchPrintBankName\n" +
                    "                        </FETCH>\n" +
                    "                    </COLLECTION>\n" +
                    "\n" +
                    "                </TDLMESSAGE>\n" +
                    "            </TDL>\n" +
                    "        </DESC>\n" +
                    "    </BODY>\n" +
                    "</ENVELOPE>\n"
                    : "            <ENVELOPE>\n" +
                            "    <HEADER>\n" +
                            "        <VERSION>1</VERSION>\n" +
                            "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                            "        <TYPE>Data</TYPE>\n" +
                            "        <ID>VoucherType Export</ID>\n" +
                            "    </HEADER>\n" +
                            "\n" +
                            "    <BODY>\n" +
                            "        <DESC>\n" +
                            "            <STATICVARIABLES>\n" +
                            "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                            "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                            "            </STATICVARIABLES>\n" +
                            "            <TDL>\n" +
                            "                <TDLMESSAGE>\n" +
                            "\n" +
                            "                    <!-- REPORT -->\n" +
                            "                    <REPORT NAME=\"VoucherType Export\">\n" +
                            "                        <FORMS>VoucherTypeForm</FORMS>\n" +
                            "                    </REPORT>\n" +
                            "\n" +
                            "                    <!-- FORM -->\n" +
                            "                    <FORM NAME=\"VoucherTypeForm\">\n" +
                            "                        <TOPPARTS>VoucherTypePart</TOPPARTS>\n" +
                            "                        <XMLTAG>\"VOUCHERTYPES\"</XMLTAG>\n" +
                            "                    </FORM>\n" +
                            "\n" +
                            "                    <!-- PART -->\n" +
                            "                    <PART NAME=\"VoucherTypePart\">\n" +
                            "                        <TOPLINES>VoucherTypeLine</TOPLINES>\n" +
                            "                        <REPEAT>VoucherTypeLine : VoucherTypeColl</REPEAT>\n" +
                            "                        <SCROLLED>Vertical</SCROLLED>\n" +
                            "                    </PART>\n" +
                            "\n" +
                            "                    <!-- LINE -->\n" +
                            "                    <LINE NAME=\"VoucherTypeLine\">\n" +
                            "                        <XMLTAG>\"VOUCHERTYPE\"</XMLTAG>\n" +
                            "                        <LEFTFIELDS>\n" +
                            "                            CompanyNameField,\n" +
                            "                            CompanyGUIDField,\n" +
                            "                            VtName,\n" +
                            "                            VtGuid,\n" +
                            "                            VtParent,\n" +
                            "                            VtNumbering,\n" +
                            "                            VtIsInvoice,\n" +
                            "                            VtIsOptional,\n" +
                            "                            VtIsReserved,\n" +
                            "                            VtIsActive,\n" +
                            "                            VtClosingBalance,\n" +
                            "                            VtPrintDecl,\n" +
                            "                            VtPrintJuriscl,\n" +
                            "                            VtPrintBankName\n" +
                            "                        </LEFTFIELDS>\n" +
                            "                    </LINE>\n" +
                            "\n" +
                            "                    <!-- COMPANY INFO -->\n" +
                            "                    <FIELD NAME=\"CompanyNameField\">\n" +
                            "                        <SET>$$CurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"CompanyGUIDField\">\n" +
                            "                        <SET>$GUID:Company:##SVCurrentCompany</SET>\n" +
                            "                        <XMLTAG>\"COMPANYGUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- VOUCHER TYPE FIELDS -->\n" +
                            "                    <FIELD NAME=\"VtName\">\n" +
                            "                        <SET>$Name</SET>\n" +
                            "                        <XMLTAG>\"NAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"VtGuid\">\n" +
                            "                        <SET>$GUID</SET>\n" +
                            "                        <XMLTAG>\"GUID\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- PARENT VOUCHER TYPE (Hierarchy) -->\n" +
                            "                    <FIELD NAME=\"VtParent\">\n" +
                            "                        <SET>$Parent</SET>\n" +
                            "                        <XMLTAG>\"PARENT\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"VtNumbering\">\n" +
                            "                        <SET>$NumberingMethod</SET>\n" +
                            "                        <XMLTAG>\"NUMBERINGMETHOD\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"VtIsInvoice\">\n" +
                            "                        <SET>IF $IsInvoice THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISINVOICE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"VtIsOptional\">\n" +
                            "                        <SET>IF $IsOptional THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISOPTIONAL\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <FIELD NAME=\"VtIsReserved\">\n" +
                            "                        <SET>IF $IsReserved THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISRESERVED\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- IS ACTIVE -->\n" +
                            "                    <FIELD NAME=\"VtIsActive\">\n" +
                            "                        <SET>IF $IsActive THEN \"Yes\" ELSE \"No\"</SET>\n" +
                            "                        <XMLTAG>\"ISACTIVE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- VCH PRINT DECLARATION -->\n" +
                            "                    <FIELD NAME=\"VtPrintDecl\">\n" +
                            "                        <SET>$VCHPrintDecl</SET>\n" +
                            "                        <XMLTAG>\"VCHPRINTDECL\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- VCH PRINT JURISDICTION -->\n" +
                            "                    <FIELD NAME=\"VtPrintJuriscl\">\n" +
                            "                        <SET>$VCHPrintJurisdiction</SET>\n" +
                            "                        <XMLTAG>\"VCHPRINTJURISDICTION\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- SELECTED BANK NAME -->\n" +
                            "                    <FIELD NAME=\"VtPrintBankName\">\n" +
                            "                        <SET>$VchPrintBankName</SET>\n" +
                            "                        <XMLTAG>\"VCHPRINTBANKNAME\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- CLOSING BALANCE -->\n" +
                            "                    <FIELD NAME=\"VtClosingBalance\">\n" +
                            "                        <SET>$$String:$ClosingBalance</SET>\n" +
                            "                        <XMLTAG>\"CLOSINGBALANCE\"</XMLTAG>\n" +
                            "                    </FIELD>\n" +
                            "\n" +
                            "                    <!-- COLLECTION -->\n" +
                            "                    <COLLECTION NAME=\"VoucherTypeColl\">\n" +
                            "                        <TYPE>VoucherType</TYPE>\n" +
                            "                        <FETCH>\n" +
                            "                            Name, GUID, Parent, NumberingMethod, IsInvoice, IsOptional, IsReserved, IsActive, VCHPrintDecl, VCHPrintJurisdiction, VchPrintBankName, ClosingBalance\n"
                            +
                            "                        </FETCH>\n" +
                            "                    </COLLECTION>\n" +
                            "                </TDLMESSAGE>\n" +
                            "            </TDL>\n" +
                            "        </DESC>\n" +
                            "    </BODY>\n" +
                            "</ENVELOPE>\n";
            // Escaping runs once on whichever template was chosen. The placeholder appears only
            // inside SVCURRENTCOMPANY, so a single replace covers it.
            String vchTypesXml = TallyService.sendRequest(
                    AppState.tallyIp,
                    AppState.tallyPort,
                    vchTypeTemplate.replace("##COMPANY_NAME##", escapeXml(companyName)));
            java.util.List<VoucherTypeDTO> vchTypes = MasterParser.parseVoucherTypes(vchTypesXml);
            // No voucher types means no upload, no VoucherTypes timestamp and no
            // statsMastersVoucherTypes key.
            if (!vchTypes.isEmpty()) {
                ApiService.uploadVoucherTypes(vchTypes);
                SyncStateManager.updateMasterState(companyId, "VoucherTypes",
                        String.valueOf(System.currentTimeMillis()));
                syncCounts.put("statsMastersVoucherTypes", vchTypes.size());
                totalSynced += vchTypes.size();
            }

            // Tax Units (only fetched if not Pre-GST)
            listener.onProgress("Syncing Tax Units", 0.99, "Syncing Tax Units...");
            // Pre-GST detection mirrors the alterId test but with a 6.0 cut-off. A product name
            // containing prime is never pre-GST. Otherwise a version of 5.4 gives 5.4 < 6.0 and
            // skips tax units, 6.0 does not, and an empty version leaves the flag false, so tax
            // units are fetched.
            boolean isPreGst = false;
            if (tallyProduct != null && tallyProduct.toLowerCase().contains("prime")) {
                isPreGst = false;
            } else {
                try {
                    if (tallyVersion != null && !tallyVersion.isEmpty()) {
                        // Every numeric version that lost alterId support above is also below 6.0,
                        // so it is treated as pre-GST here too. The reverse does not hold: 5.4
                        // keeps alterId support but skips tax units.
                        double v = Double.parseDouble(tallyVersion);
                        if (v < 6.0) isPreGst = true; // Versions below 6.0 are treated as Pre-GST
                    }
                } catch (Exception e) {
                    // Version text that does not parse counts as pre-GST only when it contains 4.9
                    // or 5.0. Any other unparseable text keeps the flag false, and tax units are
                    // requested.
                    if (tallyVersion != null && (tallyVersion.contains("4.9") || tallyVersion.contains("5.0"))) {
                        isPreGst = true;
                    }
                }
            }

            if (!isPreGst) {
                // Tax units use a plain collection export instead of the report chain. Each
                // COMPUTE names a child tag for one fetched property, and Address is joined
                // through $$FullList. The request defines no company name or GUID output.
                // parseTaxUnits is the one parser in this method that is handed companyId and
                // companyName directly.
                String taxUnitsXml = TallyService.sendRequest(
                        AppState.tallyIp,
                        AppState.tallyPort,
                        ("<ENVELOPE>\n" +
                                "    <HEADER>\n" +
                                "        <VERSION>1</VERSION>\n" +
                                "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                                "        <TYPE>Collection</TYPE>\n" +
                                "        <ID>TaxUnitCollection</ID>\n" +
                                "    </HEADER>\n" +
                                "    <BODY>\n" +
                                "        <DESC>\n" +
                                "            <STATICVARIABLES>\n" +
                                "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                                "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                                "            </STATICVARIABLES>\n" +
                                "            <TDL>\n" +
                                "                <TDLMESSAGE>\n" +
                                "                    <COLLECTION NAME=\"TaxUnitCollection\">\n" +
                                "                        <TYPE>TaxUnit</TYPE>\n" +
                                "                        <FETCH>Name, GUID, TaxType, GSTRegistrationNumber, StateName, Address, PinCode, PANNumber, Email</FETCH>\n" +
                                "                        <COMPUTE>NAME : $Name</COMPUTE>\n" +
                                "                        <COMPUTE>GUID : $GUID</COMPUTE>\n" +
                                "                        <COMPUTE>TAXTYPE : $TaxType</COMPUTE>\n" +
                                "                        <COMPUTE>GSTIN : $GSTRegistrationNumber</COMPUTE>\n" +
                                "                        <COMPUTE>PAN: $PANNumber</COMPUTE>\n" +
                                "                        <COMPUTE>EMAIL: $Email</COMPUTE>\n" +
                                "                        <COMPUTE>STATE : $StateName</COMPUTE>\n" +
                                "                        <COMPUTE>ADDRESS : $$FullList:$Address</COMPUTE>\n" +
                                "                        <COMPUTE>PINCODE : $PinCode</COMPUTE>\n" +
                                "                    </COLLECTION>\n" +
                                "                </TDLMESSAGE>\n" +
                                "            </TDL>\n" +
                                "        </DESC>\n" +
                                "    </BODY>\n" +
                                "</ENVELOPE>\n")
                                .replace("##COMPANY_NAME##", escapeXml(companyName)));
                // The parsed list goes through the same empty check as the other simple masters
                // before any upload or state write.
                java.util.List<TaxUnitDTO> taxUnits = MasterParser.parseTaxUnits(taxUnitsXml, companyId, companyName);
                if (!taxUnits.isEmpty()) {
                    // Uploaded only on the branch where the version was not judged pre-GST. The
                    // skip branch below writes no TaxUnits timestamp and no statsMastersTaxUnits
                    // key.
                    ApiService.uploadTaxUnits(taxUnits);
                    SyncStateManager.updateMasterState(companyId, "TaxUnits",
                            String.valueOf(System.currentTimeMillis()));
                    syncCounts.put("statsMastersTaxUnits", taxUnits.size());
                    totalSynced += taxUnits.size();
                }
            } else {
                // When tax units are skipped, the full-sync reconciliation below still queries
                // TaxUnit GUIDs, because its type list is fixed.
                System.out.println("[SYNC] Skipping Tax Units for Tally version: " + tallyVersion + " (Pre-GST)");
            }

            // Reported once every master step has run, whether or not a reconciliation follows. On
            // a full sync the reconciliation reports its own step after this.
            listener.onProgress("Master Sync Complete", 1.0, "Master Sync Complete");

            // Reconciliation pass (Full Sync only)
            if (isFullSync) {
                listener.onProgress("Reconciling Masters", 0.99, "Cleaning up deleted masters...");
                // Runs only when the caller asked for a full sync, not when the full path was
                // forced by the version test. reconcileAllMasters catches exceptions per type, so
                // none of them reach the outer catch from here.
                reconcileAllMasters(companyId, companyName);
            }

            // The total is written last. Trace: 12 groups, 40 ledgers, 0 stock items and no other
            // masters give statsMasters 52, alongside the three per-master keys.
            syncCounts.put("statsMasters", totalSynced);
            return syncCounts;
        } catch (Exception e) {
            // Progress is reported as 0.0 along with the exception message. getMessage can be null
            // for some exceptions, in which case the listener receives a null message.
            listener.onProgress("Master Sync Error", 0.0, e.getMessage());
            e.printStackTrace();
            // Returns the partial map instead of rethrowing. A caller learns of the failure only
            // through the listener call above and the missing statsMasters key.
            return syncCounts;
        }
    }

    /**
     * Helper to reconcile all master types by fetching current GUIDs from Tally.
     */
    private static void reconcileAllMasters(String companyId, String companyName) {
        // The order follows the sync sequence. Each entry is the label sent to
        // ApiService.reconcileMasters, and after the mapping below it is also the source of the
        // Tally object type used in the request.
        String[] types = {"Groups", "Ledgers", "Units", "StockItems", "Godowns", "StockGroups", "StockCategories",
                "CostCentres", "VoucherTypes", "TaxUnits"};
        for (String type : types) {
            // Each type has its own try. A failed request, parse or upload for one type is logged,
            // and the loop moves on, so all ten types are attempted on every full sync.
            try {
                // Translate our type names to Tally collection keys if needed
                String tallyType = type;
                // Maps the plural labels to singular Tally object type names; for example,
                // StockCategories becomes StockCategory and Groups becomes Group. Every label in
                // the array has a branch, so the unchanged copy would only be used for a label
                // added to the array without one.
                if (type.equals("StockItems")) {
                    tallyType = "StockItem";
                } else if (type.equals("VoucherTypes")) {
                    tallyType = "VoucherType";
                } else if (type.equals("StockGroups")) {
                    tallyType = "StockGroup";
                } else if (type.equals("StockCategories")) {
                    tallyType = "StockCategory";
                } else if (type.equals("CostCentres")) {
                    tallyType = "CostCentre";
                } else if (type.equals("TaxUnits")) {
                    tallyType = "TaxUnit";
                } else if (type.equals("Units")) {
                    tallyType = "Unit";
                } else if (type.equals("Ledgers")) {
                    tallyType = "Ledger";
                } else if (type.equals("Groups")) {
                    tallyType = "Group";
                } else if (type.equals("Godowns")) {
                    tallyType = "Godown";
                }

                // A bare collection that fetches only GUID for the mapped type, scoped to the
                // company through SVCURRENTCOMPANY. The company name is escaped before
                // substitution. The type name is substituted as is, and it always comes from the
                // fixed mapping above.
                String requestXml =
                        ("<ENVELOPE>\n" +
                        "    <HEADER>\n" +
                        "        <VERSION>1</VERSION>\n" +
                        "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                        "        <TYPE>Collection</TYPE>\n" +
                        "        <ID>MasterGuidColl</ID>\n" +
                        "    </HEADER>\n" +
                        "    <BODY>\n" +
                        "        <DESC>\n" +
                        "            <STATICVARIABLES>\n" +
                        "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                        "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                        "            </STATICVARIABLES>\n" +
                        "            <TDL>\n" +
                        "                <TDLMESSAGE>\n" +
                        "                    <COLLECTION NAME=\"MasterGuidColl\" ISMODIFY=\"No\">\n" +
                        "                        <TYPE>##MASTER_TYPE##</TYPE>\n" +
                        "                        <FETCH>GUID</FETCH>\n" +
                        "                    </COLLECTION>\n" +
                        "                </TDLMESSAGE>\n" +
                        "            </TDL>\n" +
                        "        </DESC>\n" +
                        "    </BODY>\n" +
                        "</ENVELOPE>\n")
                        .replace("##COMPANY_NAME##", escapeXml(companyName))
                        .replace("##MASTER_TYPE##", tallyType);

                // One request per label, so a full sync makes ten more requests to Tally after the
                // master steps.
                String responseXml = TallyService.sendRequest(AppState.tallyIp, AppState.tallyPort, requestXml);
                // A null list skips this type entirely. An empty list is still sent, so an empty
                // set of current GUIDs reaches the backend for that type.
                java.util.List<String> guids = TallyXmlParser.parseGuids(responseXml);
                if (guids != null) {
                    System.out.println("[RECONCILE] Sending " + guids.size() + " GUIDs for " + type);
                    // Passes the plural label, not the mapped Tally type, with the full list of
                    // GUIDs Tally returned for it.
                    ApiService.reconcileMasters(companyId, type, guids);
                }
            } catch (Exception e) {
                // Only the type and message are logged. The loop continues with the next label.
                System.err.println("[RECONCILE] Failed for " + type + ": " + e.getMessage());
            }
        }
    }

    /**
     * Escapes XML markup characters so a company name can be embedded in a request envelope.
     */
    private static String escapeXml(String value) {
        // Null passes through as null. The callers then hand it to String.replace as the
        // replacement, which throws NullPointerException. A null company name therefore ends the
        // master sync in the outer catch, and inside reconciliation it fails each type separately.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. Doing it after the others would turn the &lt; just
        // produced into &amp;lt;. Trace: A & B <Co> becomes A &amp; B &lt;Co&gt;, which is then
        // placed inside SVCURRENTCOMPANY.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
