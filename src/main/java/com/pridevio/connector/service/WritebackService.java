/*
 * Pulls pending write-back jobs from the backend API, turns each job's JSON payload into an XML
 * import envelope, posts it to the HTTP endpoint at the given host and port, and reports each
 * outcome back to the API. processPendingJobs fetches the job list and dispatches each job by its
 * entityType to one of six builders: ledger, group, stock group, stock category, stock item or
 * voucher. Each builder parses the payload with the shared ObjectMapper, fills an XML template or
 * StringBuilder with values escaped by escapeXml, and then calls sendToTallyAndUpdateStatus. That
 * method reads the response and calls updateJobStatus. Builders catch their own exceptions and
 * mark the job FAILED, and the isRunning flag makes overlapping calls to processPendingJobs return
 * at once.
 */
package com.pridevio.connector.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevio.connector.dto.voucher.DispatchDetailsDTO;
import com.pridevio.connector.dto.voucher.VoucherBillAllocationDTO;
import com.pridevio.connector.dto.voucher.VoucherDTO;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds one HTTP client, one JSON mapper and one run flag, and reuses them for every
 * job it processes. Host, port, company name and product are passed into each call rather than
 * stored, so the same instance can serve different companies in turn.
 */
public class WritebackService {
    /**
     * Shared by every send in sendToTallyAndUpdateStatus. Only a 10-second connect timeout is
     * configured on it; the requests it sends set no timeout of their own.
     */
    private final HttpClient tallyClient;
    /**
     * Used by every builder: for a generic Map<String, Object> payload in the master-data jobs,
     * and for VoucherDTO in processVoucherJob.
     */
    private final ObjectMapper mapper;
    /**
     * Set at the start of processPendingJobs and cleared in its finally block. While it is true, a
     * second call returns without fetching jobs. It is a plain field with no synchronization, so
     * the guard is checked and set in two separate steps.
     */
    private boolean isRunning = false;

    public WritebackService() {
        this.tallyClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.mapper = new ObjectMapper();
    }

    /**
     * Makes free text safe to place inside XML element text and inside the double-quoted NAME
     * attribute. A null input becomes an empty string, so callers can pass optional DTO fields
     * straight in without null checks.
     */
    private String escapeXml(String input) {
        if (input == null) return "";
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time. Example: "A&B <x>" becomes "A&amp;B &lt;x&gt;", where a later
        // "&" pass would have produced "&amp;lt;".
        return input.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * Entry point for one sync pass for one company. The jobs are processed one after another on
     * the calling thread, so this method returns only after every fetched job has been sent and
     * its status reported, or has failed.
     */
    public void processPendingJobs(String tenantId, String companyId, String tallyCompanyName, String tallyIp, int tallyPort, String tallyProduct) {
        // Re-entry guard: if an earlier pass is still running, this call does nothing and returns
        // no signal to the caller that it was skipped.
        if (isRunning) return;
        isRunning = true;
        try {
            System.out.println("WritebackService.processPendingJobs() called for " + companyId + " (Tenant: " + tenantId + ")");
            // companyId and tenantId are appended to the query string exactly as given, with no
            // URL encoding.
            String url = ApiEndpoints.BASE_URL + "/api/v1/sync/writeback/jobs?companyId=" + companyId + "&tenantId=" + tenantId;
            JsonNode jobsNode = ApiExecutor.get(url);
            
            // A null result or any non-array JSON ends the pass quietly, and no job statuses are
            // touched.
            if (jobsNode != null && jobsNode.isArray()) {
                for (JsonNode job : jobsNode) {
                    // This per-job try keeps one malformed job from aborting the rest of the list.
                    // Exceptions that reach it are only printed, so no status is posted for that
                    // job.
                    try {
                        // A missing entityType becomes "", which matches no branch below and lands
                        // in the FAILED "Unsupported" case.
                        String entityType = job.has("entityType") ? job.get("entityType").asText() : "";
                        // The payload is read with asText, so it is expected to be a JSON document
                        // stored as a string field. Each builder parses that string a second time
                        // with the mapper.
                        String payloadJson = job.has("payload") ? job.get("payload").asText() : null;
                        // A job with no "id" field throws here. The exception is caught by the
                        // per-job handler, so the job is skipped without any status update because
                        // no id is known.
                        Long jobId = job.get("id").asLong();

                        // Type matching ignores case, so "ledger" and "LEDGER" both reach
                        // processLedgerJob. Only the ledger builder receives tallyProduct, because
                        // only ledgers have two XML layouts.
                        if ("LEDGER".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processLedgerJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort, tallyProduct);
                        } else if ("GROUP".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processGroupJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort);
                        } else if ("STOCK_GROUP".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processStockGroupJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort);
                        } else if ("STOCK_CATEGORY".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processStockCategoryJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort);
                        } else if ("STOCK_ITEM".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processStockItemJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort);
                        } else if ("VOUCHER".equalsIgnoreCase(entityType) && payloadJson != null) {
                            processVoucherJob(jobId, payloadJson, tallyCompanyName, tallyIp, tallyPort);
                        } else {
                            // Reached both for an unknown entityType and for a known type whose
                            // payload field is absent.
                            updateJobStatus(jobId, "FAILED", "Unsupported Entity Type or Missing Payload");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including an exception from the job fetch, so a failed pass
            // does not block later passes.
            isRunning = false;
        }
    }

    /**
     * Builds a ledger master from a flat or nested payload and sends it with Action="Alter" and
     * UPSERTMODE TRUE. Nested "banking", "partyDetails", "contactDetails" and "gst" objects are
     * read when present. Several have flat fallbacks: address, mobile/email and gstin. The XML
     * layout depends on tallyProduct: one fixed template with every element, or a builder that
     * emits only non-empty elements plus dated sub-lists. Parse and cast errors fall to the catch
     * at the end, which marks the job FAILED.
     */
    @SuppressWarnings("unchecked")
    private void processLedgerJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort, String tallyProduct) {
        try {
            Map<String, Object> data = mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
            // getOrDefault returns null for a key that is present with a null value, so top-level
            // nulls are removed first to let the defaults below apply. Example: {"under": null}
            // would otherwise give a null group instead of falling through to "groupName" or
            // "Sundry Debtors". Values inside the nested maps are not cleaned this way.
            data.values().removeIf(java.util.Objects::isNull);
            
            String name = (String) data.getOrDefault("name", "");
            String alias = (String) data.getOrDefault("alias", "");
            String description = (String) data.getOrDefault("description", "");
            String notes = (String) data.getOrDefault("notes", "");
            // Parent group lookup order: "under", then "groupName", then the literal "Sundry
            // Debtors" when neither key is present.
            String group = (String) data.getOrDefault("under", data.getOrDefault("groupName", "Sundry Debtors"));
            // String.valueOf keeps whatever JSON type was sent. A number 1500.5 becomes "1500.5",
            // and a missing key gives "0". The value is placed into the XML unescaped in both
            // layouts.
            String openingBal = String.valueOf(data.getOrDefault("openingBalance", "0"));
            // Only a JSON boolean true enables bill-wise tracking. A string "true" or the number 1
            // fails Boolean.TRUE.equals and yields "No". The "maintainBillByBill" key takes
            // precedence over "isBillwise".
            boolean isBillwise = Boolean.TRUE.equals(data.getOrDefault("maintainBillByBill", data.getOrDefault("isBillwise", false)));
            boolean affectsStock = Boolean.TRUE.equals(data.getOrDefault("inventoryValuesAffected", false));
            String pan = (String) data.getOrDefault("pan", "");
            
            // Banking Details
            String bankHolder = "", bankAccNo = "", bankIfsc = "", bankSwift = "", bankName = "", bankBranch = "";
            Object bankingObj = data.get("banking");
            // The pattern match skips the block when "banking" is missing or is not a JSON object,
            // leaving all six bank fields as empty strings.
            if (bankingObj instanceof Map<?, ?> rawMap) {
                Map<String, Object> banking = (Map<String, Object>) rawMap;
                bankHolder = (String) banking.getOrDefault("accHolderName", "");
                bankAccNo = (String) banking.getOrDefault("accNo", "");
                bankIfsc = (String) banking.getOrDefault("ifscCode", "");
                bankSwift = (String) banking.getOrDefault("swiftCode", "");
                bankName = (String) banking.getOrDefault("bankName", "");
                bankBranch = (String) banking.getOrDefault("bankBranch", "");
            }

            // Party Details
            String mailingName = "", address = "", state = "", pincode = "", country = "";
            Object partyObj = data.get("partyDetails");
            if (partyObj instanceof Map<?, ?> rawMap) {
                Map<String, Object> party = (Map<String, Object>) rawMap;
                mailingName = (String) party.getOrDefault("name", "");
                address = (String) party.getOrDefault("address", "");
                state = (String) party.getOrDefault("state", "");
                pincode = (String) party.getOrDefault("pincode", "");
                country = (String) party.getOrDefault("country", "");
            } else {
                address = (String) data.getOrDefault("address", "");
            }

            // Contact Details
            String mobile = "", phone = "", fax = "", email = "", website = "";
            Object contactObj = data.get("contactDetails");
            if (contactObj instanceof Map<?, ?> rawMap) {
                Map<String, Object> contact = (Map<String, Object>) rawMap;
                mobile = (String) contact.getOrDefault("mobileNo", "");
                phone = (String) contact.getOrDefault("phone", "");
                fax = (String) contact.getOrDefault("faxNo", "");
                email = (String) contact.getOrDefault("emailId", "");
                website = (String) contact.getOrDefault("website", "");
            } else {
                mobile = (String) data.getOrDefault("mobile", "");
                email = (String) data.getOrDefault("email", "");
            }

            // GST Details
            String gstin = "", gstRegType = "";
            Object gstObj = data.get("gst");
            if (gstObj instanceof Map<?, ?> rawMap) {
                Map<String, Object> gst = (Map<String, Object>) rawMap;
                gstin = (String) gst.getOrDefault("gstin", "");
                String regType = (String) gst.getOrDefault("regType", "");
                // Normalises the registration type to an initial capital with the rest lower-case.
                // Example: "REGULAR" becomes "Regular" and "composition" becomes "Composition". An
                // empty value stays empty so the optional GST tags below can be skipped.
                gstRegType = regType.isEmpty() ? "" : regType.substring(0, 1).toUpperCase() + regType.substring(1).toLowerCase();
            } else {
                gstin = (String) data.getOrDefault("gstin", "");
            }

            // The name check comes after all fields are read, so a payload whose fields have the
            // wrong JSON types fails first with a ClassCastException message rather than this one.
            if (name.isEmpty()) {
                updateJobStatus(jobId, "FAILED", "Ledger Name is empty");
                return;
            }

            String xml;
            // The product string is upper-cased before the substring test, so the match ignores
            // case. A null tallyProduct selects the builder layout in the else branch.
            boolean isERP9 = tallyProduct != null && tallyProduct.toUpperCase().contains("ERP 9");

            if (isERP9) {
                // The alias element is built here, escaped, and spliced in as raw XML, so an empty
                // alias adds no second NAME entry.
                String aliasXml = alias.isEmpty() ? "" : "<NAME>" + escapeXml(alias) + "</NAME>";
                // In this layout every element is emitted, including empty ones, and contact,
                // address, GST and bank values sit directly under LEDGER. Each placeholder is
                // filled by a chained String.replace, which replaces every occurrence, so ##NAME##
                // fills both the NAME attribute and the first NAME.LIST entry.
                xml = """
                <ENVELOPE>
                    <HEADER>
                        <TALLYREQUEST>Import Data</TALLYREQUEST>
                    </HEADER>
                    <BODY>
                        <IMPORTDATA>
                            <REQUESTDESC>
                                <REPORTNAME>All Masters</REPORTNAME>
                                <STATICVARIABLES>
                                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                                    <UPSERTMODE>TRUE</UPSERTMODE>
                                </STATICVARIABLES>
                            </REQUESTDESC>
                            <REQUESTDATA>
                                <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                    <LEDGER NAME="##NAME##" Action="Alter">
                                        <NAME.LIST>
                                            <NAME>##NAME##</NAME>##ALIAS_XML##
                                        </NAME.LIST>
                                        <PARENT>##GROUP##</PARENT>
                                        <OPENINGBALANCE>##OPENING_BALANCE##</OPENINGBALANCE>
                                        <ISBILLWISEON>##IS_BILLWISE##</ISBILLWISEON>
                                        <AFFECTSSTOCK>##AFFECTS_STOCK##</AFFECTSSTOCK>
                                        <DESCRIPTION>##DESCRIPTION##</DESCRIPTION>
                                        <NARRATION>##NOTES##</NARRATION>
                                        <EMAIL>##EMAIL##</EMAIL>
                                        <LEDGERMOBILE>##MOBILE##</LEDGERMOBILE>
                                        <LEDGERPHONE>##PHONE##</LEDGERPHONE>
                                        <LEDGERFAX>##FAX##</LEDGERFAX>
                                        <WEBSITE>##WEBSITE##</WEBSITE>
                                        <LEDMAILINGNAME>##MAILING_NAME##</LEDMAILINGNAME>
                                        <ADDRESS.LIST>
                                            <ADDRESS>##ADDRESS##</ADDRESS>
                                        </ADDRESS.LIST>
                                        <STATENAME>##STATE##</STATENAME>
                                        <COUNTRYNAME>##COUNTRY##</COUNTRYNAME>
                                        <PINCODE>##PINCODE##</PINCODE>
                                        <INCOMETAXNUMBER>##PAN##</INCOMETAXNUMBER>
                                        <GSTREGISTRATIONTYPE>##GST_REG_TYPE##</GSTREGISTRATIONTYPE>
                                        <PARTYGSTIN>##GSTIN##</PARTYGSTIN>
                                        <BANKDETAILS.LIST>
                                            <HOLDERNAME>##BANK_HOLDER##</HOLDERNAME>
                                            <ACCOUNTNUMBER>##BANK_ACC_NO##</ACCOUNTNUMBER>
                                            <IFSCCODE>##BANK_IFSC##</IFSCCODE>
                                            <SWIFTCODE>##BANK_SWIFT##</SWIFTCODE>
                                            <BANKNAME>##BANK_NAME##</BANKNAME>
                                            <BRANCHNAME>##BANK_BRANCH##</BRANCHNAME>
                                        </BANKDETAILS.LIST>
                                    </LEDGER>
                                </TALLYMESSAGE>
                            </REQUESTDATA>
                        </IMPORTDATA>
                    </BODY>
                </ENVELOPE>
                """
                .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
                .replace("##NAME##", escapeXml(name))
                .replace("##ALIAS_XML##", aliasXml)
                .replace("##GROUP##", escapeXml(group))
                .replace("##OPENING_BALANCE##", openingBal)
                .replace("##IS_BILLWISE##", isBillwise ? "Yes" : "No")
                .replace("##AFFECTS_STOCK##", affectsStock ? "Yes" : "No")
                .replace("##DESCRIPTION##", escapeXml(description))
                .replace("##NOTES##", escapeXml(notes))
                .replace("##EMAIL##", escapeXml(email))
                .replace("##MOBILE##", escapeXml(mobile))
                .replace("##PHONE##", escapeXml(phone))
                .replace("##FAX##", escapeXml(fax))
                .replace("##WEBSITE##", escapeXml(website))
                .replace("##MAILING_NAME##", escapeXml(mailingName))
                .replace("##ADDRESS##", escapeXml(address))
                .replace("##STATE##", escapeXml(state))
                .replace("##COUNTRY##", escapeXml(country))
                .replace("##PINCODE##", escapeXml(pincode))
                .replace("##PAN##", escapeXml(pan))
                .replace("##GST_REG_TYPE##", escapeXml(gstRegType.trim()))
                .replace("##GSTIN##", escapeXml(gstin))
                .replace("##BANK_HOLDER##", escapeXml(bankHolder))
                .replace("##BANK_ACC_NO##", escapeXml(bankAccNo))
                .replace("##BANK_IFSC##", escapeXml(bankIfsc))
                .replace("##BANK_SWIFT##", escapeXml(bankSwift))
                .replace("##BANK_NAME##", escapeXml(bankName))
                .replace("##BANK_BRANCH##", escapeXml(bankBranch));
            } else {
                // Today's date in yyyyMMdd form. It is used as APPLICABLEFROM on every dated
                // sub-list below, so a re-sent job carries the date on which it was sent, not a
                // date taken from the payload.
                String todayDate = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
                StringBuilder sb = new StringBuilder();
                sb.append("<ENVELOPE>");
                sb.append("<HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER>");
                sb.append("<BODY><IMPORTDATA>");
                sb.append("<REQUESTDESC>");
                sb.append("<REPORTNAME>All Masters</REPORTNAME>");
                sb.append("<STATICVARIABLES>");
                sb.append("<SVCURRENTCOMPANY>").append(escapeXml(tallyCompanyName)).append("</SVCURRENTCOMPANY>");
                sb.append("<UPSERTMODE>TRUE</UPSERTMODE>");
                sb.append("</STATICVARIABLES>");
                sb.append("</REQUESTDESC>");
                sb.append("<REQUESTDATA>");
                sb.append("<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">");
                // LEDGER NAME is the ledger name, Action is Alter
                sb.append("<LEDGER NAME=\"").append(escapeXml(name)).append("\" Action=\"Alter\">");
                
                // NAME.LIST is a list of strings, each wrapped in its own <NAME> tag
                sb.append("<NAME.LIST TYPE=\"String\">");
                // The primary name comes first in the list and the alias, when present, second.
                // The same pair is repeated in LANGUAGENAME.LIST below.
                sb.append("<NAME>").append(escapeXml(name)).append("</NAME>");
                if (!alias.isEmpty()) sb.append("<NAME>").append(escapeXml(alias)).append("</NAME>");
                sb.append("</NAME.LIST>");

                // Repeats the name and alias inside a language-tagged name list. The LANGUAGEID
                // value is a fixed literal.
                sb.append("<LANGUAGENAME.LIST>");
                sb.append("<NAME.LIST TYPE=\"String\">");
                sb.append("<NAME>").append(escapeXml(name)).append("</NAME>");
                if (!alias.isEmpty()) sb.append("<NAME>").append(escapeXml(alias)).append("</NAME>");
                sb.append("</NAME.LIST>");
                sb.append("<LANGUAGEID>1033</LANGUAGEID>");
                sb.append("</LANGUAGENAME.LIST>");

                sb.append("<PARENT>").append(escapeXml(group)).append("</PARENT>");
                // Unlike the text fields, the opening balance is appended without escaping, as raw
                // String.valueOf output from the payload.
                sb.append("<OPENINGBALANCE>").append(openingBal).append("</OPENINGBALANCE>");
                sb.append("<ISBILLWISEON>").append(isBillwise ? "Yes" : "No").append("</ISBILLWISEON>");
                sb.append("<AFFECTSSTOCK>").append(affectsStock ? "Yes" : "No").append("</AFFECTSSTOCK>");
                
                // In this layout empty optional fields produce no element at all, unlike the fixed
                // template, which emits empty tags.
                if (!description.isEmpty()) sb.append("<DESCRIPTION>").append(escapeXml(description)).append("</DESCRIPTION>");
                if (!notes.isEmpty()) sb.append("<NARRATION>").append(escapeXml(notes)).append("</NARRATION>");
                if (!email.isEmpty()) sb.append("<EMAIL>").append(escapeXml(email)).append("</EMAIL>");
                if (!website.isEmpty()) sb.append("<WEBSITE>").append(escapeXml(website)).append("</WEBSITE>");
                
                // Top level GST Registration Type
                if (!gstRegType.isEmpty()) {
                    // The registration type is written twice when present: here at ledger level
                    // and again inside LEDGSTREGDETAILS.LIST below.
                    sb.append("<GSTREGISTRATIONTYPE>").append(escapeXml(gstRegType.trim())).append("</GSTREGISTRATIONTYPE>");
                }

                if (!gstin.isEmpty()) sb.append("<PARTYGSTIN>").append(escapeXml(gstin)).append("</PARTYGSTIN>");
                if (!pan.isEmpty()) sb.append("<INCOMETAXNUMBER>").append(escapeXml(pan)).append("</INCOMETAXNUMBER>");

                // MAILING DETAILS (New products only)
                boolean hasMailing = !mailingName.isEmpty() || !address.isEmpty() || !state.isEmpty() || !country.isEmpty() || !pincode.isEmpty();
                // The mailing sub-list is written if any one of its five fields is non-empty. Each
                // child element is added only for a non-empty value, so a payload with only a
                // state gives a list holding APPLICABLEFROM and STATENAME.
                if (hasMailing) {
                    sb.append("<LEDMAILINGDETAILS.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    if (!mailingName.isEmpty()) sb.append("<MAILINGNAME>").append(escapeXml(mailingName)).append("</MAILINGNAME>");
                    
                    if (!address.isEmpty()) {
                        sb.append("<ADDRESS.LIST TYPE=\"String\">");
                        sb.append("<ADDRESS>").append(escapeXml(address)).append("</ADDRESS>");
                        sb.append("</ADDRESS.LIST>");
                    }
                    if (!state.isEmpty()) {
                        sb.append("<STATENAME>").append(escapeXml(state.trim())).append("</STATENAME>");
                    }
                    if (!country.isEmpty()) {
                        sb.append("<COUNTRY>").append(escapeXml(country)).append("</COUNTRY>");
                    }
                    if (!pincode.isEmpty()) {
                        sb.append("<PINCODE>").append(escapeXml(pincode)).append("</PINCODE>");
                    }
                    sb.append("</LEDMAILINGDETAILS.LIST>");
                }

                // CONTACT DETAILS (New products only)
                if (!mobile.isEmpty()) {
                    // Mobile, phone and fax each get their own dated DEFMULTIPLETOPHONENO.LIST
                    // entry, told apart by BASICPHONETYPE. With all three present, three entries
                    // are written in the order mobile, phone, fax.
                    sb.append("<DEFMULTIPLETOPHONENO.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    sb.append("<BASICPHONENUMBER>").append(escapeXml(mobile)).append("</BASICPHONENUMBER>");
                    sb.append("<BASICPHONETYPE>Mobile</BASICPHONETYPE>");
                    sb.append("</DEFMULTIPLETOPHONENO.LIST>");
                }
                if (!phone.isEmpty()) {
                    sb.append("<DEFMULTIPLETOPHONENO.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    sb.append("<BASICPHONENUMBER>").append(escapeXml(phone)).append("</BASICPHONENUMBER>");
                    sb.append("<BASICPHONETYPE>Phone</BASICPHONETYPE>");
                    sb.append("</DEFMULTIPLETOPHONENO.LIST>");
                }
                if (!fax.isEmpty()) {
                    sb.append("<DEFMULTIPLETOPHONENO.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    sb.append("<BASICPHONENUMBER>").append(escapeXml(fax)).append("</BASICPHONENUMBER>");
                    sb.append("<BASICPHONETYPE>Fax</BASICPHONETYPE>");
                    sb.append("</DEFMULTIPLETOPHONENO.LIST>");
                }

                // GST REGISTRATION DETAILS (New products only)
                if (!gstin.isEmpty() || !gstRegType.isEmpty()) {
                    // Written when either GSTIN or registration type is present. Each child is
                    // then added only if its own value is non-empty.
                    sb.append("<LEDGSTREGDETAILS.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    if (!gstRegType.isEmpty()) sb.append("<REGISTRATIONTYPE>").append(escapeXml(gstRegType.trim())).append("</REGISTRATIONTYPE>");
                    if (!gstin.isEmpty()) sb.append("<GSTIN>").append(escapeXml(gstin)).append("</GSTIN>");
                    sb.append("</LEDGSTREGDETAILS.LIST>");
                }

                // BANK DETAILS (using PAYMENTDETAILS.LIST tag)
                if (!bankAccNo.isEmpty()) {
                    // The bank sub-list depends on the account number alone. Holder, bank name,
                    // IFSC, branch and SWIFT values are dropped when no account number is given,
                    // even if they are non-empty.
                    sb.append("<PAYMENTDETAILS.LIST>");
                    sb.append("<APPLICABLEFROM>").append(todayDate).append("</APPLICABLEFROM>");
                    if (!bankHolder.isEmpty()) sb.append("<PAYMENTFAVOURINGNAME>").append(escapeXml(bankHolder)).append("</PAYMENTFAVOURINGNAME>");
                    // The transaction type is a fixed literal, not read from the payload.
                    sb.append("<TRANSACTIONTYPE>NEFT</TRANSACTIONTYPE>");
                    if (!bankName.isEmpty()) sb.append("<BANKNAME>").append(escapeXml(bankName)).append("</BANKNAME>");
                    sb.append("<ACCOUNTNUMBER>").append(escapeXml(bankAccNo)).append("</ACCOUNTNUMBER>");
                    if (!bankIfsc.isEmpty()) sb.append("<IFSCODE>").append(escapeXml(bankIfsc)).append("</IFSCODE>");
                    if (!bankBranch.isEmpty()) sb.append("<BRANCHNAME>").append(escapeXml(bankBranch)).append("</BRANCHNAME>");
                    if (!bankSwift.isEmpty()) sb.append("<SWIFTCODE>").append(escapeXml(bankSwift)).append("</SWIFTCODE>");
                    sb.append("</PAYMENTDETAILS.LIST>");
                }

                sb.append("</LEDGER>");
                sb.append("</TALLYMESSAGE>");
                sb.append("</REQUESTDATA>");
                sb.append("</IMPORTDATA></BODY>");
                sb.append("</ENVELOPE>");
                xml = sb.toString();
            }

            // Both layouts end here. The response decides between COMPLETED and FAILED.
            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            // Any parse, cast or unboxing error in this method ends here. The exception message,
            // which may be null, becomes the job's error text.
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Builds a group master with Action="Create" from a flat payload. Unlike the ledger path, null
     * values are not stripped first, so an explicit JSON null in a boolean field fails at the cast
     * with a NullPointerException, and the job is marked FAILED.
     */
    private void processGroupJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort) {
        try {
            Map<String, Object> data = mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
            String name = (String) data.getOrDefault("name", "");
            String alias = (String) data.getOrDefault("alias", "");
            // A missing parent defaults to "Primary", which the check below turns into an empty
            // PARENT element.
            String parent = (String) data.getOrDefault("parent", "Primary");
            // The (boolean) cast unboxes the map value: an absent key gives false, and a
            // non-boolean value such as "true" throws ClassCastException, which fails the job.
            boolean isSubLedger = (boolean) data.getOrDefault("isSubLedger", false);
            boolean isNetDebitCredit = (boolean) data.getOrDefault("isNetDebitCredit", false);
            boolean isUsedForCalculation = (boolean) data.getOrDefault("isUsedForCalculation", false);
            String allocMethod = (String) data.getOrDefault("allocMethod", "Not Applicable");

            // "Primary" in any letter case means a top-level group and is sent as an empty parent.
            if ("Primary".equalsIgnoreCase(parent)) {
                parent = "";
            }

            if (name.isEmpty()) {
                updateJobStatus(jobId, "FAILED", "Group Name is empty");
                return;
            }

            // Both NAME entries are always present, so a group with no alias is sent with an empty
            // second NAME. This template, like the stock templates, sets no UPSERTMODE.
            String xml = """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>All Masters</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <GROUP NAME="##NAME##" Action="Create">
                                    <NAME.LIST>
                                        <NAME>##NAME##</NAME>
                                        <NAME>##ALIAS##</NAME>
                                    </NAME.LIST>
                                    <PARENT>##PARENT##</PARENT>
                                    <ISSUBLEDGER>##IS_SUB_LEDGER##</ISSUBLEDGER>
                                    <ISADDABLE>##IS_NET_DEBIT_CREDIT##</ISADDABLE>
                                    <ISREVENUE>##IS_USED_FOR_CALC##</ISREVENUE>
                                    <ADDLALLOCTYPE>##ALLOC_METHOD##</ADDLALLOCTYPE>
                                </GROUP>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """
            .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
            .replace("##NAME##", escapeXml(name))
            .replace("##ALIAS##", escapeXml(alias))
            .replace("##PARENT##", escapeXml(parent))
            .replace("##IS_SUB_LEDGER##", isSubLedger ? "Yes" : "No")
            .replace("##IS_NET_DEBIT_CREDIT##", isNetDebitCredit ? "Yes" : "No")
            .replace("##IS_USED_FOR_CALC##", isUsedForCalculation ? "Yes" : "No")
            .replace("##ALLOC_METHOD##", escapeXml(allocMethod));

            // Each master builder that passes its name check ends with this call.
            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Builds a stock group master. An optional GST details block is formatted first and then
     * spliced into the template as raw XML.
     */
    private void processStockGroupJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort) {
        try {
            Map<String, Object> data = mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
            String name = (String) data.getOrDefault("name", "");
            String alias = (String) data.getOrDefault("alias", "");
            String parent = (String) data.getOrDefault("parent", "Primary");
            String baseUnit = (String) data.getOrDefault("baseUnit", "");
            boolean isAddable = (boolean) data.getOrDefault("isAddable", false);

            if ("Primary".equalsIgnoreCase(parent)) parent = "";

            if (name.isEmpty()) {
                updateJobStatus(jobId, "FAILED", "Stock Group Name is empty");
                return;
            }

            String gstDetailsBlock = "";
            String hsn = (String) data.getOrDefault("hsn", "");
            String gstRateStr = String.valueOf(data.getOrDefault("gstRate", ""));
            // The GST block is added when an HSN code is given or the rate string is neither empty
            // nor exactly "0". Example: gstRate 18 gives "18" and adds the block, a missing key
            // gives "" and skips it, 0 gives "0" and skips it, and 0.0 gives "0.0", which is not
            // "0", so the block is added.
            if (!hsn.isEmpty() || (!gstRateStr.isEmpty() && !"0".equals(gstRateStr))) {
                String taxability = (String) data.getOrDefault("taxability", "Taxable");
                String hsnDesc = (String) data.getOrDefault("hsnDescription", "");
                // The %s slots are filled by position, in the order HSN code, HSN description,
                // taxability, rate. Taxability defaults to "Taxable" when absent. The
                // APPLICABLEFROM value and the state and duty-head values are fixed literals.
                gstDetailsBlock = """
                <GSTAPPLICABLE>&#4; Applicable</GSTAPPLICABLE>
                <GSTDETAILS.LIST>
                    <APPLICABLEFROM>20240401</APPLICABLEFROM>
                    <CALCULATIONTYPE>On Value</CALCULATIONTYPE>
                    <HSNCODE>%s</HSNCODE>
                    <HSN>%s</HSN>
                    <TAXABILITY>%s</TAXABILITY>
                    <STATEWISEDETAILS.LIST>
                        <STATENAME>&#4; Any</STATENAME>
                        <RATEDETAILS.LIST>
                            <GSTRATEDUTYHEAD>IGST</GSTRATEDUTYHEAD>
                            <GSTRATEVALUATIONTYPE>Based on Value</GSTRATEVALUATIONTYPE>
                            <GSTRATE>%s</GSTRATE>
                        </RATEDETAILS.LIST>
                    </STATEWISEDETAILS.LIST>
                </GSTDETAILS.LIST>
                """.formatted(escapeXml(hsn), escapeXml(hsnDesc), escapeXml(taxability), escapeXml(gstRateStr));
            }

            // ##GST_DETAILS_BLOCK## is replaced last with already-escaped XML, or with "" when no
            // GST data was given.
            String xml = """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>All Masters</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <STOCKGROUP NAME="##NAME##" Action="Create">
                                    <NAME.LIST>
                                        <NAME>##NAME##</NAME>
                                        <NAME>##ALIAS##</NAME>
                                    </NAME.LIST>
                                    <PARENT>##PARENT##</PARENT>
                                    <BASEUNITS>##BASE_UNIT##</BASEUNITS>
                                    <ISADDABLE>##IS_ADDABLE##</ISADDABLE>
                                    ##GST_DETAILS_BLOCK##
                                </STOCKGROUP>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """
            .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
            .replace("##NAME##", escapeXml(name))
            .replace("##ALIAS##", escapeXml(alias))
            .replace("##PARENT##", escapeXml(parent))
            .replace("##BASE_UNIT##", escapeXml(baseUnit))
            .replace("##IS_ADDABLE##", isAddable ? "Yes" : "No")
            .replace("##GST_DETAILS_BLOCK##", gstDetailsBlock);

            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Builds the simplest master: a stock category with a name and a parent, where "Primary" means
     * top level. No alias is sent.
     */
    private void processStockCategoryJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort) {
        try {
            Map<String, Object> data = mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
            String name = (String) data.getOrDefault("name", "");
            String parent = (String) data.getOrDefault("parent", "Primary");

            if ("Primary".equalsIgnoreCase(parent)) parent = "";

            if (name.isEmpty()) {
                updateJobStatus(jobId, "FAILED", "Stock Category Name is empty");
                return;
            }

            // The NAME attribute and the single NAME entry both come from the one ##NAME##
            // replacement.
            String xml = """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>All Masters</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <STOCKCATEGORY NAME="##NAME##" Action="Create">
                                    <NAME.LIST>
                                        <NAME>##NAME##</NAME>
                                    </NAME.LIST>
                                    <PARENT>##PARENT##</PARENT>
                                </STOCKCATEGORY>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """
            .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
            .replace("##NAME##", escapeXml(name))
            .replace("##PARENT##", escapeXml(parent));

            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Builds a stock item master together with its opening stock, written as one batch allocation
     * in the chosen godown. Opening quantity, rate and value come from a nested "openingBalance"
     * object or from flat openingQty/openingRate/openingValue keys. Quantity and rate are written
     * with the base unit appended. A name list holds the name plus an optional alias and part
     * alias.
     */
    @SuppressWarnings("unchecked")
    private void processStockItemJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort) {
        try {
            Map<String, Object> data = mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
            String name = (String) data.getOrDefault("name", "");
            String alias = (String) data.getOrDefault("alias", "");
            String partAlias = (String) data.getOrDefault("partAlias", "");
            
            // The name list is built before the empty-name check, so with an empty name it holds
            // an empty entry. That does not matter because the job fails before sending.
            StringBuilder nameListEntries = new StringBuilder();
            nameListEntries.append("<NAME>").append(escapeXml(name)).append("</NAME>");
            if (alias != null && !alias.isEmpty()) nameListEntries.append("<NAME>").append(escapeXml(alias)).append("</NAME>");
            if (partAlias != null && !partAlias.isEmpty()) nameListEntries.append("<NAME>").append(escapeXml(partAlias)).append("</NAME>");
            
            String parent = (String) data.getOrDefault("parent", "Primary");
            String category = (String) data.getOrDefault("category", "");
            // The base unit key "baseUnit" takes precedence over the older "unit" key. The unit is
            // used again in the opening balance, rate and batch quantities below.
            String baseUnit = (String) data.getOrDefault("baseUnit", data.getOrDefault("unit", ""));
            String godown = (String) data.getOrDefault("godown", "Main Location");
            // This covers a godown that is present but null or empty in the payload, which
            // getOrDefault alone does not replace with its default.
            if (godown == null || godown.isEmpty()) godown = "Main Location";
            String partNo = (String) data.getOrDefault("partNo", "");
            String description = (String) data.getOrDefault("description", "");
            String notes = (String) data.getOrDefault("notes", "");
            String costingMethod = (String) data.getOrDefault("costingMethod", "Avg. Cost");
            String valuationMethod = (String) data.getOrDefault("valuationMethod", "Avg. Price");
            boolean ignorePhysicalDiff = (boolean) data.getOrDefault("ignorePhysicalDifference", false);
            boolean ignoreNegativeStock = (boolean) data.getOrDefault("ignoreNegativeStock", false);
            boolean treatAsRejected = (boolean) data.getOrDefault("treatAsRejected", false);
            boolean treatAsScrap = (boolean) data.getOrDefault("treatAsScrap", false);

            String openingQty = "0";
            String openingRate = "0";
            String openingValue = "0";

            // Nested opening figures take precedence. A missing nested key becomes "0" through
            // String.valueOf. Example: {"quantity": 10, "rate": 25, "value": 250} gives "10", "25"
            // and "250".
            Object openingBalObj = data.get("openingBalance");
            if (openingBalObj instanceof Map<?, ?> rawMap) {
                Map<String, Object> openingBalance = (Map<String, Object>) rawMap;
                openingQty = String.valueOf(openingBalance.getOrDefault("quantity", "0"));
                openingRate = String.valueOf(openingBalance.getOrDefault("rate", "0"));
                openingValue = String.valueOf(openingBalance.getOrDefault("value", "0"));
            } else {
                openingQty = String.valueOf(data.getOrDefault("openingQty", "0"));
                openingRate = String.valueOf(data.getOrDefault("openingRate", "0"));
                openingValue = String.valueOf(data.getOrDefault("openingValue", "0"));
            }
            
            String hsn = (String) data.getOrDefault("hsn", "");
            
            // Both parent and category treat "Primary" in any case as "none" and send an empty
            // element.
            if ("Primary".equalsIgnoreCase(parent)) parent = "";
            if ("Primary".equalsIgnoreCase(category)) category = "";

            if (name.isEmpty()) {
                updateJobStatus(jobId, "FAILED", "Stock Item Name is empty");
                return;
            }

            // With quantity 10, rate 25 and unit "Nos", the template yields OPENINGBALANCE "10
            // Nos", OPENINGRATE "25/Nos" and OPENINGVALUE "250". The batch under ##GODOWN##
            // repeats the same value and quantity. Numeric strings are inserted unescaped.
            String xml = """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>All Masters</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <STOCKITEM NAME="##NAME##" Action="Create">
                                    <NAME.LIST>
                                        ##NAME_LIST_ENTRIES##
                                    </NAME.LIST>
                                    <PARENT>##PARENT##</PARENT>
                                    <CATEGORY>##CATEGORY##</CATEGORY>
                                    <BASEUNITS>##BASE_UNIT##</BASEUNITS>

                                    <PARTNUMBER>##PART_NO##</PARTNUMBER>
                                    <DESCRIPTION>##DESCRIPTION##</DESCRIPTION>
                                    <NARRATION>##NOTES##</NARRATION>

                                    <COSTINGMETHOD>##COSTING_METHOD##</COSTINGMETHOD>
                                    <VALUATIONMETHOD>##VALUATION_METHOD##</VALUATIONMETHOD>

                                    <IGNOREPHYSICALDIFFERENCE>##IGNORE_PHYSICAL_DIFF##</IGNOREPHYSICALDIFFERENCE>
                                    <IGNORENEGATIVESTOCK>##IGNORE_NEGATIVE_STOCK##</IGNORENEGATIVESTOCK>
                                    <TREATASREJECTED>##TREAT_AS_REJECTED##</TREATASREJECTED>
                                    <TREATASSCRAP>##TREAT_AS_SCRAP##</TREATASSCRAP>

                                    <OPENINGBALANCE>##OPENING_QTY## ##BASE_UNIT##</OPENINGBALANCE>
                                    <OPENINGRATE>##OPENING_RATE##/##BASE_UNIT##</OPENINGRATE>
                                    <OPENINGVALUE>##OPENING_VALUE##</OPENINGVALUE>

                                    <GSTHSNCODE>##HSN_CODE##</GSTHSNCODE>

                                    <BATCHALLOCATIONS.LIST>
                                        <GODOWNNAME>##GODOWN##</GODOWNNAME>
                                        <BATCHNAME>Primary Batch</BATCHNAME>
                                        <AMOUNT>##OPENING_VALUE##</AMOUNT>
                                        <ACTUALQTY>##OPENING_QTY## ##BASE_UNIT##</ACTUALQTY>
                                        <BILLEDQTY>##OPENING_QTY## ##BASE_UNIT##</BILLEDQTY>
                                    </BATCHALLOCATIONS.LIST>
                                </STOCKITEM>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """
            .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
            .replace("##NAME##", escapeXml(name))
            .replace("##NAME_LIST_ENTRIES##", nameListEntries.toString())
            .replace("##PARENT##", escapeXml(parent))
            .replace("##CATEGORY##", escapeXml(category))
            .replace("##BASE_UNIT##", escapeXml(baseUnit))
            .replace("##GODOWN##", escapeXml(godown))
            .replace("##PART_NO##", escapeXml(partNo))
            .replace("##DESCRIPTION##", escapeXml(description))
            .replace("##NOTES##", escapeXml(notes))
            .replace("##COSTING_METHOD##", escapeXml(costingMethod))
            .replace("##VALUATION_METHOD##", escapeXml(valuationMethod))
            .replace("##IGNORE_PHYSICAL_DIFF##", ignorePhysicalDiff ? "Yes" : "No")
            .replace("##IGNORE_NEGATIVE_STOCK##", ignoreNegativeStock ? "Yes" : "No")
            .replace("##TREAT_AS_REJECTED##", treatAsRejected ? "Yes" : "No")
            .replace("##TREAT_AS_SCRAP##", treatAsScrap ? "Yes" : "No")
            .replace("##OPENING_QTY##", openingQty)
            .replace("##OPENING_RATE##", openingRate)
            .replace("##OPENING_VALUE##", openingValue)
            .replace("##HSN_CODE##", escapeXml(hsn));

            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Builds a voucher of any type from a VoucherDTO in four passes. First, for sales- and
     * purchase-type vouchers, it picks a main income or expense ledger and collects the ledgers
     * used by inventory lines. Then it writes ledger entries, skipping those inventory ledgers.
     * Next come the inventory entries, each with batch, accounting and order sub-lists, and then
     * an optional buyer and consignee block. The header template is filled last, with the entry
     * blocks spliced in. Voucher type names are compared ignoring case.
     */
    private void processVoucherJob(Long jobId, String payloadJson, String tallyCompanyName, String tallyIp, int tallyPort) {
        try {
            VoucherDTO v = mapper.readValue(payloadJson, VoucherDTO.class);
            String vchType = v.getVoucherType();
            // For Purchase Order vouchers every inventory amount is negated below. Example: 500 is
            // written as -500. Rates and quantities are not changed.
            boolean reverseInventory = "Purchase Order".equalsIgnoreCase(vchType);
            String mainSalesLedger = null;
            
            String vchLevelBuyerState = "";
            String vchLevelBuyerGstin = "";
            String vchLevelPos = "";

            // Due date precedence: dueDate, then dueDateOfPayment, then the voucher date. Empty
            // strings are treated like null. It is used for DUEBY and for order due dates.
            String effectiveDueDate = (v.getDueDate() != null && !v.getDueDate().isEmpty()) ? v.getDueDate() : (v.getDueDateOfPayment() != null && !v.getDueDateOfPayment().isEmpty() ? v.getDueDateOfPayment() : v.getVoucherDate());

            // Ledger names that inventory lines post to through their accounting allocations. A
            // ledger entry with one of these names is left out of the ledger block so the amount
            // is not posted a second time.
            Set<String> inventoryLedgers = new HashSet<>();
            
            // Only these four types search for a main ledger and fill inventoryLedgers. For every
            // other type the set stays empty and no ledger entries are skipped.
            boolean isSalesRelated = "Sales".equalsIgnoreCase(vchType) || "Credit Note".equalsIgnoreCase(vchType);
            boolean isPurchaseRelated = "Purchase".equalsIgnoreCase(vchType) || "Debit Note".equalsIgnoreCase(vchType);

            if (isSalesRelated || isPurchaseRelated) {
                if (v.getLedgerEntries() != null) {
                    // The search takes the first ledger entry that is not the party, not a tax
                    // line and not a round-off line, and whose sign matches the voucher type. The
                    // loop breaks at the first match, so a second income ledger is never chosen.
                    for (var le : v.getLedgerEntries()) {
                        boolean isParty = le.getLedgerName().equalsIgnoreCase(v.getPartyLedgerName());
                        // A ledger counts as tax if it carries any tax type, or if its ledger type
                        // is "TAX" in any case.
                        boolean isTax = le.getTaxType() != null || "TAX".equalsIgnoreCase(le.getLedgerType());
                        boolean isRoundOff = Boolean.TRUE.equals(le.getIsRoundOff()) || le.getLedgerName().toLowerCase().contains("round off");
                        
                        boolean isMainCandidate = false;
                        // Expected sign of the main ledger per type: Sales and Debit Note use a
                        // non-deemed-positive entry, while Credit Note and Purchase use a
                        // deemed-positive one. A null isDeemedPositive counts as not positive.
                        if ("Sales".equalsIgnoreCase(vchType)) isMainCandidate = !Boolean.TRUE.equals(le.getIsDeemedPositive());
                        else if ("Credit Note".equalsIgnoreCase(vchType)) isMainCandidate = Boolean.TRUE.equals(le.getIsDeemedPositive());
                        else if ("Purchase".equalsIgnoreCase(vchType)) isMainCandidate = Boolean.TRUE.equals(le.getIsDeemedPositive());
                        else if ("Debit Note".equalsIgnoreCase(vchType)) isMainCandidate = !Boolean.TRUE.equals(le.getIsDeemedPositive());

                        // Example: for a Sales voucher with party "ABC", a tax entry and a credit
                        // to "Sales 18%", the first two are excluded and "Sales 18%" becomes
                        // mainSalesLedger.
                        if (!isParty && !isTax && !isRoundOff && isMainCandidate) {
                            mainSalesLedger = le.getLedgerName();
                            break;
                        }
                    }
                }

                // Explicit accounting allocations take precedence, and only those with a non-null
                // ledger name are collected. An inventory line-level ledger name is used only when
                // the line has no allocations at all.
                if (v.getInventoryEntries() != null) {
                    for (var inv : v.getInventoryEntries()) {
                        boolean hasExplicitLedger = false;
                        if (inv.getAccountingAllocations() != null && !inv.getAccountingAllocations().isEmpty()) {
                            for (var aa : inv.getAccountingAllocations()) {
                                if (aa.getLedgerName() != null) {
                                    inventoryLedgers.add(aa.getLedgerName());
                                    hasExplicitLedger = true;
                                }
                            }
                        } else if (inv.getLedgerName() != null && !inv.getLedgerName().isEmpty()) {
                            inventoryLedgers.add(inv.getLedgerName());
                            hasExplicitLedger = true;
                        }
                        
                        if (!hasExplicitLedger) {
                            // Lines without any ledger fall back to the main ledger, then to the
                            // literal "Sales" or "Purchase" for those exact types. Credit and
                            // Debit Notes with no main ledger add nothing.
                            String fallback = (mainSalesLedger != null) ? mainSalesLedger : ("Sales".equalsIgnoreCase(vchType) ? "Sales" : ("Purchase".equalsIgnoreCase(vchType) ? "Purchase" : ""));
                            if (!fallback.isEmpty()) {
                                inventoryLedgers.add(fallback);
                            }
                        }
                    }
                }
            }

            // Each entry's sub-lists are appended in a fixed order inside its list element: cost
            // centre, Sales/Purchase-only fields, bill allocations, then bank allocation.
            StringBuilder leBlock = new StringBuilder();
            if (v.getLedgerEntries() != null) {
                for (var le : v.getLedgerEntries()) {
                    boolean skipLedgerEntry = false;
                    // Skipping applies only when the voucher has inventory lines, so an
                    // accounting-only invoice keeps all its ledger entries.
                    if (v.getInventoryEntries() != null && !v.getInventoryEntries().isEmpty()) {
                        if (inventoryLedgers.contains(le.getLedgerName())) skipLedgerEntry = true;
                    }

                    if (!skipLedgerEntry) {
                        // Contra, Journal, Receipt and Payment entries use the
                        // ALLLEDGERENTRIES.LIST element and all other types use
                        // LEDGERENTRIES.LIST. The closing tag further down repeats the same test
                        // so the pair matches.
                        if ("Contra".equalsIgnoreCase(vchType) || "Journal".equalsIgnoreCase(vchType) || "Receipt".equalsIgnoreCase(vchType) || "Payment".equalsIgnoreCase(vchType)) {
                            leBlock.append("<ALLLEDGERENTRIES.LIST>");
                        } else {
                            leBlock.append("<LEDGERENTRIES.LIST>");
                        }
                        leBlock.append("<LEDGERNAME>").append(escapeXml(le.getLedgerName())).append("</LEDGERNAME>");
                        leBlock.append("<ISDEEMEDPOSITIVE>").append(Boolean.TRUE.equals(le.getIsDeemedPositive()) ? "Yes" : "No").append("</ISDEEMEDPOSITIVE>");
                        // A null amount is written as 0 here. The later sub-lists append the raw
                        // amount, so a null amount shows as "null" in those.
                        leBlock.append("<AMOUNT>").append(le.getAmount() != null ? le.getAmount() : BigDecimal.ZERO).append("</AMOUNT>");
                        
                        // An entry-level cost centre overrides the voucher-level one. The
                        // allocation always goes under the category literal "Primary Cost
                        // Category" and carries the full entry amount.
                        String costCenter = le.getCostCenterName() != null ? le.getCostCenterName() : v.getCostCentre();
                        if (costCenter != null && !costCenter.isEmpty()) {
                            leBlock.append("<CATEGORYALLOCATIONS.LIST>");
                            leBlock.append("<CATEGORY>Primary Cost Category</CATEGORY>");
                            leBlock.append("<COSTCENTREALLOCATIONS.LIST>");
                            leBlock.append("<NAME>").append(escapeXml(costCenter)).append("</NAME>");
                            leBlock.append("<AMOUNT>").append(le.getAmount()).append("</AMOUNT>");
                            leBlock.append("</COSTCENTREALLOCATIONS.LIST>");
                            leBlock.append("</CATEGORYALLOCATIONS.LIST>");
                        }

                        // For Sales and Purchase only, each ledger entry also gets APPROPRIATEFOR
                        // and a VATEXPAMOUNT that repeats the entry amount.
                        if ("Sales".equalsIgnoreCase(vchType) || "Purchase".equalsIgnoreCase(vchType)) {
                            leBlock.append("<APPROPRIATEFOR>&#4; Not Applicable</APPROPRIATEFOR>");
                            if (le.getAmount() != null) {
                                leBlock.append("<VATEXPAMOUNT>").append(le.getAmount()).append("</VATEXPAMOUNT>");
                            }
                        }

                        List<VoucherBillAllocationDTO> currentBillAllocations = le.getBillAllocations();
                        boolean isPartyLedger = le.getLedgerName().equals(v.getPartyLedgerName());
                        boolean supportsTopLevelBills = "Sales".equalsIgnoreCase(vchType) || "Purchase".equalsIgnoreCase(vchType) || "Credit Note".equalsIgnoreCase(vchType) || "Debit Note".equalsIgnoreCase(vchType);
                        // Voucher-level bill allocations are borrowed only by the party ledger of
                        // invoice-type vouchers and only when the entry has none of its own. The
                        // party match here is case-sensitive, unlike the main-ledger search above.
                        if ((currentBillAllocations == null || currentBillAllocations.isEmpty()) && supportsTopLevelBills && isPartyLedger) {
                            currentBillAllocations = v.getBillAllocations();
                        }

                        if (currentBillAllocations != null && !currentBillAllocations.isEmpty()) {
                            for (var ba : currentBillAllocations) {
                                String billType = ba.getBillType();
                                // Known bill types are rewritten to one canonical spelling.
                                // Example: "agst ref" becomes "Agst Ref". Any other value,
                                // including null, passes through unchanged.
                                if ("New Ref".equalsIgnoreCase(billType)) billType = "New Ref";
                                else if ("Agst Ref".equalsIgnoreCase(billType)) billType = "Agst Ref";
                                else if ("On Account".equalsIgnoreCase(billType)) billType = "On Account";
                                else if ("Advance".equalsIgnoreCase(billType)) billType = "Advance";

                                leBlock.append("<BILLALLOCATIONS.LIST>");
                                leBlock.append("<NAME>").append(escapeXml(ba.getName())).append("</NAME>");
                                leBlock.append("<BILLTYPE>").append(escapeXml(billType)).append("</BILLTYPE>");
                                leBlock.append("<AMOUNT>").append(ba.getAmount()).append("</AMOUNT>");
                                leBlock.append("</BILLALLOCATIONS.LIST>");
                            }
                        } else if (le.getBillRef() != null && !le.getBillRef().isEmpty()) {
                            // Without bill allocations, a plain bill reference becomes a single
                            // "Agst Ref" allocation for the full entry amount.
                            leBlock.append("<BILLALLOCATIONS.LIST>");
                            leBlock.append("<NAME>").append(escapeXml(le.getBillRef())).append("</NAME>");
                            leBlock.append("<BILLTYPE>Agst Ref</BILLTYPE>");
                            leBlock.append("<AMOUNT>").append(le.getAmount()).append("</AMOUNT>");
                            leBlock.append("</BILLALLOCATIONS.LIST>");
                        }

                        // An entry's own bank allocation takes precedence. Its instrument date
                        // falls back to the voucher date, and a missing transaction type becomes
                        // "Others".
                        if (le.getBankAllocation() != null) {
                            var ba = le.getBankAllocation();
                            // Dates are assumed to be hyphenated: removing the hyphens turns
                            // yyyy-MM-dd into yyyyMMdd. Any other format passes through with only
                            // its hyphens removed.
                            String vDate = v.getVoucherDate() != null ? v.getVoucherDate().replace("-", "") : "";
                            String iDateStr = ba.getInstrumentDate() != null ? ba.getInstrumentDate().replace("-", "") : vDate;
                            leBlock.append("""
                                <BANKALLOCATIONS.LIST>
                                    <DATE>##DATE##</DATE>
                                    <INSTRUMENTDATE>##INST_DATE##</INSTRUMENTDATE>
                                    <NAME>##NAME##</NAME>
                                    <TRANSACTIONTYPE>##TRANS_TYPE##</TRANSACTIONTYPE>
                                    <PAYMENTFAVOURING>##FAVOURING##</PAYMENTFAVOURING>
                                    <INSTRUMENTNUMBER>##INST_NO##</INSTRUMENTNUMBER>
                                    <TRANSACTIONREFERENCE>##TRANS_REF##</TRANSACTIONREFERENCE>
                                    <AMOUNT>##AMOUNT##</AMOUNT>
                                </BANKALLOCATIONS.LIST>
                                """
                                .replace("##DATE##", vDate)
                                .replace("##INST_DATE##", iDateStr)
                                .replace("##NAME##", v.getVoucherNumber() != null ? escapeXml(v.getVoucherNumber()) : "")
                                .replace("##TRANS_TYPE##", ba.getTransactionType() != null ? escapeXml(ba.getTransactionType()) : "Others")
                                .replace("##FAVOURING##", ba.getFavouringName() != null ? escapeXml(ba.getFavouringName()) : "")
                                .replace("##INST_NO##", ba.getInstrumentNumber() != null ? escapeXml(ba.getInstrumentNumber()) : "")
                                .replace("##TRANS_REF##", ba.getTransactionReference() != null ? escapeXml(ba.getTransactionReference()) : "")
                                .replace("##AMOUNT##", le.getAmount().toString()));
                        } else if (("Payment".equalsIgnoreCase(vchType) || "Receipt".equalsIgnoreCase(vchType)) && 
                                   v.getTransactionType() != null && !"Cash".equalsIgnoreCase(v.getTransactionType()) && 
                                   (le.getIsPartyLedger() != null ? !le.getIsPartyLedger() : (v.getPartyLedgerName() == null || !v.getPartyLedgerName().equals(le.getLedgerName())))) {
                            // Reached for non-cash Payment and Receipt entries that are not the
                            // party ledger. Party status comes from the entry's isPartyLedger flag
                            // when set, otherwise from an exact name match with the voucher's
                            // party ledger. Favouring name falls back to the party name, and
                            // instrument number to the UTR number.
                            String vDate = v.getVoucherDate() != null ? v.getVoucherDate().replace("-", "") : "";
                            String iDateStr = v.getInstrumentDate() != null ? v.getInstrumentDate().replace("-", "") : vDate;
                            leBlock.append("""
                                <BANKALLOCATIONS.LIST>
                                    <DATE>##DATE##</DATE>
                                    <INSTRUMENTDATE>##INST_DATE##</INSTRUMENTDATE>
                                    <NAME>##NAME##</NAME>
                                    <TRANSACTIONTYPE>##TRANS_TYPE##</TRANSACTIONTYPE>
                                    <PAYMENTFAVOURING>##FAVOURING##</PAYMENTFAVOURING>
                                    <INSTRUMENTNUMBER>##INST_NO##</INSTRUMENTNUMBER>
                                    <TRANSACTIONREFERENCE>##TRANS_REF##</TRANSACTIONREFERENCE>
                                    <AMOUNT>##AMOUNT##</AMOUNT>
                                </BANKALLOCATIONS.LIST>
                                """
                                .replace("##DATE##", vDate)
                                .replace("##INST_DATE##", iDateStr)
                                .replace("##NAME##", v.getVoucherNumber() != null ? escapeXml(v.getVoucherNumber()) : "")
                                .replace("##TRANS_TYPE##", v.getTransactionType() != null ? escapeXml(v.getTransactionType()) : "Inter Bank Transfer")
                                .replace("##FAVOURING##", v.getPaymentFavouring() != null ? escapeXml(v.getPaymentFavouring()) : (v.getPartyLedgerName() != null ? escapeXml(v.getPartyLedgerName()) : ""))
                                .replace("##INST_NO##", v.getInstrumentNumber() != null ? escapeXml(v.getInstrumentNumber()) : (v.getUtrNumber() != null ? escapeXml(v.getUtrNumber()) : ""))
                                .replace("##TRANS_REF##", v.getReferenceDetails() != null ? escapeXml(v.getReferenceDetails()) : "")
                                .replace("##AMOUNT##", le.getAmount().toString()));
                        }

                        // Closes the entry with the same element name chosen when it was opened.
                        if ("Contra".equalsIgnoreCase(vchType) || "Journal".equalsIgnoreCase(vchType) || "Receipt".equalsIgnoreCase(vchType) || "Payment".equalsIgnoreCase(vchType)) {
                            leBlock.append("</ALLLEDGERENTRIES.LIST>");
                        } else {
                            leBlock.append("</LEDGERENTRIES.LIST>");
                        }
                    }
                }
            }

            // Stock Journal lines are split into IN and OUT blocks by their sign. Every other type
            // collects all lines in invBlock. Each block fills its own placeholder in the header
            // template.
            StringBuilder invBlock = new StringBuilder();
            StringBuilder invInBlock = new StringBuilder();
            StringBuilder invOutBlock = new StringBuilder();
            if (v.getInventoryEntries() != null) {
                // The order number is the voucher number, else the reference number, else "". It
                // is used only for Sales Order and Purchase Order lines.
                String orderNo = (v.getVoucherNumber() != null && !v.getVoucherNumber().isEmpty()) ? v.getVoucherNumber() : (v.getReferenceNumber() != null ? v.getReferenceNumber() : "");
                
                for (var inv : v.getInventoryEntries()) {
                    StringBuilder currentInv = new StringBuilder();
                    // In a Stock Journal, deemed-positive lines are written as inward entries and
                    // the rest, including a null flag, as outward entries.
                    String tag = "Stock Journal".equalsIgnoreCase(vchType) ? (Boolean.TRUE.equals(inv.getIsDeemedPositive()) ? "INVENTORYENTRIESIN.LIST" : "INVENTORYENTRIESOUT.LIST") : "ALLINVENTORYENTRIES.LIST";
                    currentInv.append("<").append(tag).append(">");
                    
                    currentInv.append("<STOCKITEMNAME>").append(escapeXml(inv.getStockItemName())).append("</STOCKITEMNAME>");
                    currentInv.append("<ISDEEMEDPOSITIVE>").append(Boolean.TRUE.equals(inv.getIsDeemedPositive()) ? "Yes" : "No").append("</ISDEEMEDPOSITIVE>");
                    
                    BigDecimal amt = inv.getAmount() != null ? inv.getAmount() : BigDecimal.ZERO;
                    // amt, after any negation, is reused as the synthesized batch amount and as
                    // the default accounting allocation amount, so all three stay equal.
                    if (reverseInventory) amt = amt.negate();
                    
                    currentInv.append("<RATE>").append(inv.getRate() != null ? inv.getRate() : BigDecimal.ZERO).append("</RATE>");
                    currentInv.append("<AMOUNT>").append(amt).append("</AMOUNT>");
                    
                    // Quantity strings are copied as given, and any unit they carry comes from the
                    // payload. Actual quantity falls back to billed quantity. With uom present or
                    // absent, both the "WithUnit" values below equal the plain quantities.
                    String bQty = inv.getBilledQty() != null ? inv.getBilledQty() : "";
                    String uom = inv.getUom() != null ? inv.getUom() : "";
                    String bQtyWithUnit = uom.isEmpty() ? bQty : bQty;
                    String aQty = inv.getActualQty() != null ? inv.getActualQty() : bQty;
                    String aQtyWithUnit = uom.isEmpty() ? aQty : aQty;

                    currentInv.append("<ACTUALQTY>").append(aQtyWithUnit).append("</ACTUALQTY>");
                    currentInv.append("<BILLEDQTY>").append(bQtyWithUnit).append("</BILLEDQTY>");
                    
                    // Only a non-zero discount is written. compareTo is used so that 0.00 also
                    // counts as zero, which equals() with BigDecimal.ZERO would not.
                    if (inv.getDiscount() != null && inv.getDiscount().compareTo(BigDecimal.ZERO) != 0) {
                        currentInv.append("<DISCOUNT>").append(inv.getDiscount()).append("</DISCOUNT>");
                    }
                    
                    // Explicit batches are copied as given. Their order due date uses only the
                    // DTO's dueDate, while the synthesized batch below uses effectiveDueDate.
                    if (inv.getBatchAllocations() != null && !inv.getBatchAllocations().isEmpty()) {
                        for (var bat : inv.getBatchAllocations()) {
                            currentInv.append("<BATCHALLOCATIONS.LIST>");
                            currentInv.append("<GODOWNNAME>").append(escapeXml(bat.getGodownName())).append("</GODOWNNAME>");
                            currentInv.append("<BATCHNAME>").append(escapeXml(bat.getBatchName())).append("</BATCHNAME>");
                            currentInv.append("<AMOUNT>").append(bat.getAmount()).append("</AMOUNT>");
                            currentInv.append("<ACTUALQTY>").append(bat.getActualQty()).append("</ACTUALQTY>");
                            currentInv.append("<BILLEDQTY>").append(bat.getBilledQty()).append("</BILLEDQTY>");
                            // Order vouchers tag each batch with the order number and due date so
                            // the batch can be matched to its order line.
                            if ("Sales Order".equalsIgnoreCase(vchType) || "Purchase Order".equalsIgnoreCase(vchType)) {
                                if (orderNo != null && !orderNo.isEmpty()) {
                                    currentInv.append("<ORDERNO>").append(escapeXml(orderNo)).append("</ORDERNO>");
                                }
                                if (v.getDueDate() != null && !v.getDueDate().isEmpty()) {
                                    currentInv.append("<ORDERDUEDATE>").append(v.getDueDate().replace("-", "")).append("</ORDERDUEDATE>");
                                }
                            }
                            currentInv.append("</BATCHALLOCATIONS.LIST>");
                        }
                    } else if (inv.getGodownName() != null && !inv.getGodownName().isEmpty()) {
                        // No batch allocations given: add a primary batch for the entry's godown
                        currentInv.append("<BATCHALLOCATIONS.LIST>");
                        // With no batch list but a godown name, one "Primary Batch" is written
                        // carrying the line's own amount and quantities. A line with neither
                        // writes no batch at all.
                        currentInv.append("<GODOWNNAME>").append(escapeXml(inv.getGodownName())).append("</GODOWNNAME>");
                        currentInv.append("<BATCHNAME>Primary Batch</BATCHNAME>");
                        currentInv.append("<AMOUNT>").append(amt).append("</AMOUNT>");
                        currentInv.append("<ACTUALQTY>").append(aQtyWithUnit).append("</ACTUALQTY>");
                        currentInv.append("<BILLEDQTY>").append(bQtyWithUnit).append("</BILLEDQTY>");
                        if ("Sales Order".equalsIgnoreCase(vchType) || "Purchase Order".equalsIgnoreCase(vchType)) {
                            if (orderNo != null && !orderNo.isEmpty()) {
                                currentInv.append("<ORDERNO>").append(escapeXml(orderNo)).append("</ORDERNO>");
                            }
                            if (effectiveDueDate != null && !effectiveDueDate.isEmpty()) {
                                currentInv.append("<ORDERDUEDATE>").append(effectiveDueDate.replace("-", "")).append("</ORDERDUEDATE>");
                            }
                        }
                        currentInv.append("</BATCHALLOCATIONS.LIST>");
                    }
                    
                    var aaList = inv.getAccountingAllocations();
                    if (aaList != null && !aaList.isEmpty()) {
                        for (var aa : aaList) {
                            // Per-allocation ledger precedence: the allocation's ledger, the
                            // line's ledger, then the main ledger, and the literal "Sales" as a
                            // last resort. Missing amount and sign fall back to the line's amount
                            // and sign.
                            String aaLedger = aa.getLedgerName() != null ? aa.getLedgerName() : (inv.getLedgerName() != null ? inv.getLedgerName() : mainSalesLedger);
                            if (aaLedger == null || aaLedger.isEmpty()) aaLedger = "Sales";
                            BigDecimal aaAmt = aa.getAmount() != null ? aa.getAmount() : amt;
                            boolean aaPos = aa.getIsDeemedPositive() != null ? aa.getIsDeemedPositive() : Boolean.TRUE.equals(inv.getIsDeemedPositive());
                            currentInv.append("<ACCOUNTINGALLOCATIONS.LIST>");
                            currentInv.append("<LEDGERNAME>").append(escapeXml(aaLedger)).append("</LEDGERNAME>");
                            currentInv.append("<ISDEEMEDPOSITIVE>").append(aaPos ? "Yes" : "No").append("</ISDEEMEDPOSITIVE>");
                            currentInv.append("<AMOUNT>").append(aaAmt).append("</AMOUNT>");
                            currentInv.append("</ACCOUNTINGALLOCATIONS.LIST>");
                        }
                    } else {
                        // Without allocations one is synthesized from the line ledger or the main
                        // ledger. The "Sales" literal applies only to Sales vouchers, so for other
                        // types with no ledger found the line gets no allocation.
                        String salesLedger = (inv.getLedgerName() != null && !inv.getLedgerName().isEmpty()) ? inv.getLedgerName() : (mainSalesLedger != null ? mainSalesLedger : ("Sales".equalsIgnoreCase(vchType) ? "Sales" : ""));
                        if (!salesLedger.isEmpty()) {
                            currentInv.append("<ACCOUNTINGALLOCATIONS.LIST>");
                            currentInv.append("<LEDGERNAME>").append(escapeXml(salesLedger)).append("</LEDGERNAME>");
                            currentInv.append("<ISDEEMEDPOSITIVE>").append(Boolean.TRUE.equals(inv.getIsDeemedPositive()) ? "Yes" : "No").append("</ISDEEMEDPOSITIVE>");
                            currentInv.append("<AMOUNT>").append(amt).append("</AMOUNT>");
                            currentInv.append("</ACCOUNTINGALLOCATIONS.LIST>");
                        }
                    }
                    
                    // Order vouchers also get an order-details list per line holding order number,
                    // voucher date and the effective due date.
                    if ("Sales Order".equalsIgnoreCase(vchType) || "Purchase Order".equalsIgnoreCase(vchType)) {
                        currentInv.append("<ORDERDETAILS.LIST>");
                        currentInv.append("<ORDERNUMBER>").append(escapeXml(orderNo)).append("</ORDERNUMBER>");
                        currentInv.append("<ORDERDATE>").append(v.getVoucherDate() != null ? v.getVoucherDate().replace("-", "") : "").append("</ORDERDATE>");
                        if (effectiveDueDate != null && !effectiveDueDate.isEmpty()) {
                            currentInv.append("<ORDERDUEDATE>").append(effectiveDueDate.replace("-", "")).append("</ORDERDUEDATE>");
                        }
                        currentInv.append("</ORDERDETAILS.LIST>");
                    }

                    currentInv.append("</").append(tag).append(">");

                    // The closing tag was added before routing, so each block holds complete,
                    // well-formed entries.
                    if ("Stock Journal".equalsIgnoreCase(vchType)) {
                        if (Boolean.TRUE.equals(inv.getIsDeemedPositive())) {
                            invInBlock.append(currentInv);
                        } else {
                            invOutBlock.append(currentInv);
                        }
                    } else {
                        invBlock.append(currentInv);
                    }
                }
            }

            String buyerBlock = "";
            // The buyer and consignee block is built only for these five types. For other types
            // the header's state, GSTIN and place-of-supply elements stay empty.
            if ("Sales".equalsIgnoreCase(vchType) || "Delivery Note".equalsIgnoreCase(vchType) || "Credit Note".equalsIgnoreCase(vchType) || "Sales Order".equalsIgnoreCase(vchType) || "Purchase Order".equalsIgnoreCase(vchType)) {
                // Each field prefers the structured buyer or consignee details object, then a flat
                // DTO field, then a second flat field, then "". When the details object is present
                // its getter result is used even if null, and escapeXml turns that null into "".
                String bName = v.getBuyerDetails() != null ? v.getBuyerDetails().getName() : (v.getBasicBuyerName() != null ? v.getBasicBuyerName() : (v.getBuyerNameController() != null ? v.getBuyerNameController() : ""));
                String bAddr = v.getBuyerDetails() != null ? v.getBuyerDetails().getAddress() : (v.getBuyerAddress() != null ? v.getBuyerAddress() : (v.getBuyerAddressController() != null ? v.getBuyerAddressController() : ""));
                String cName = v.getConsigneeDetails() != null ? v.getConsigneeDetails().getName() : (v.getConsigneeName() != null ? v.getConsigneeName() : (v.getConsigneeNameController() != null ? v.getConsigneeNameController() : ""));
                String cAddr = v.getConsigneeDetails() != null ? v.getConsigneeDetails().getAddress() : (v.getConsigneeAddress() != null ? v.getConsigneeAddress() : (v.getConsigneeAddressController() != null ? v.getConsigneeAddressController() : ""));
                String cState = v.getConsigneeDetails() != null ? v.getConsigneeDetails().getState() : (v.getConsigneeStateName() != null ? v.getConsigneeStateName() : (v.getConsigneeStateController() != null ? v.getConsigneeStateController() : ""));
                String bState = v.getBuyerDetails() != null ? v.getBuyerDetails().getState() : (v.getPartyStateName() != null ? v.getPartyStateName() : "");
                String bGstin = v.getBuyerDetails() != null ? v.getBuyerDetails().getGstin() : (v.getPartyGst() != null ? v.getPartyGst() : "");
                String cGstin = v.getConsigneeDetails() != null ? v.getConsigneeDetails().getGstin() : (v.getConsigneePanNumber() != null ? v.getConsigneePanNumber() : "");
                // Place of supply defaults to the buyer state. Example: no placeOfSupply and buyer
                // state "Karnataka" gives PLACEOFSUPPLY "Karnataka".
                String pos = v.getPlaceOfSupply() != null ? v.getPlaceOfSupply() : bState;
                // Consignee country prefers the flat field over the details object, the reverse of
                // the name and address order, and defaults to "India" only when no details object
                // exists.
                String cCountry = v.getConsigneeCountryName() != null ? v.getConsigneeCountryName() : (v.getConsigneeDetails() != null ? v.getConsigneeDetails().getCountry() : "India");
                String cPin = v.getConsigneePincode() != null ? v.getConsigneePincode() : (v.getConsigneeDetails() != null ? v.getConsigneeDetails().getPincode() : "");
                if ((cPin == null || cPin.isEmpty()) && cGstin != null && cGstin.length() >= 12) {
                    cPin = cGstin.substring(2, 12);
                }

                buyerBlock = """
                <ADDRESS.LIST TYPE="String">
                    <ADDRESS>##BUYER_ADDRESS##</ADDRESS>
                </ADDRESS.LIST>
                <STATENAME>##BUYER_STATE##</STATENAME>
                <BASICBUYERNAME>##BUYER_NAME##</BASICBUYERNAME>
                <BASICBUYERADDRESS.LIST>
                    <BASICBUYERADDRESS>##BUYER_ADDRESS##</BASICBUYERADDRESS>
                </BASICBUYERADDRESS.LIST>
                <BASICBUYERSTATENAME>##BUYER_STATE##</BASICBUYERSTATENAME>
                <PARTYGSTIN>##BUYER_GSTIN##</PARTYGSTIN>
                <PLACEOFSUPPLY>##PLACE_OF_SUPPLY##</PLACEOFSUPPLY>
                <CONSIGNEEMAILINGNAME>##CONSIGNEE_NAME##</CONSIGNEEMAILINGNAME>
                <CONSIGNEEADDRESS.LIST>
                    <CONSIGNEEADDRESS>##CONSIGNEE_ADDRESS##</CONSIGNEEADDRESS>
                </CONSIGNEEADDRESS.LIST>
                <CONSIGNEESTATENAME>##CONSIGNEE_STATE##</CONSIGNEESTATENAME>
                <CONSIGNEEGSTIN>##CONSIGNEE_GSTIN##</CONSIGNEEGSTIN>
                <CONSIGNEECOUNTRYNAME>##CONSIGNEE_COUNTRY##</CONSIGNEECOUNTRYNAME>
                <CONSIGNEEPINNUMBER>##CONSIGNEE_PINCODE##</CONSIGNEEPINNUMBER>
                """
                .replace("##BUYER_NAME##", escapeXml(bName))
                .replace("##BUYER_ADDRESS##", escapeXml(bAddr))
                .replace("##BUYER_STATE##", escapeXml(bState))
                .replace("##BUYER_GSTIN##", escapeXml(bGstin))
                .replace("##PLACE_OF_SUPPLY##", escapeXml(pos))
                .replace("##CONSIGNEE_NAME##", escapeXml(cName))
                .replace("##CONSIGNEE_ADDRESS##", escapeXml(cAddr))
                .replace("##CONSIGNEE_STATE##", escapeXml(cState))
                .replace("##CONSIGNEE_GSTIN##", escapeXml(cGstin))
                .replace("##CONSIGNEE_COUNTRY##", escapeXml(cCountry))
                .replace("##CONSIGNEE_PINCODE##", escapeXml(cPin));

                // These copies feed the voucher-level STATENAME, PARTYGSTIN and PLACEOFSUPPLY
                // placeholders in the header template.
                vchLevelBuyerState = bState;
                vchLevelBuyerGstin = bGstin;
                vchLevelPos = pos;
            }

            // Stock Journal uses a slimmer template with no party, GST or ledger placeholders,
            // only the IN and OUT inventory blocks. The replace calls for the other placeholders
            // simply find nothing in it.
            String baseXml = "Stock Journal".equalsIgnoreCase(vchType) ? 
            """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>Vouchers</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <VOUCHER VCHTYPE="##VCH_TYPE##" Action="Create">
                                    <DATE>##DATE##</DATE>
                                    <VOUCHERNUMBER>##VCH_NO##</VOUCHERNUMBER>
                                    <NARRATION>##NARRATION##</NARRATION>
                                    <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
                                    ##INVENTORY_IN_BLOCK##
                                    ##INVENTORY_OUT_BLOCK##
                                </VOUCHER>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """ : 
            """
            <ENVELOPE>
                <HEADER>
                    <TALLYREQUEST>Import Data</TALLYREQUEST>
                </HEADER>
                <BODY>
                    <IMPORTDATA>
                        <REQUESTDESC>
                            <REPORTNAME>Vouchers</REPORTNAME>
                            <STATICVARIABLES>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                        </REQUESTDESC>
                        <REQUESTDATA>
                            <TALLYMESSAGE xmlns:UDF="TallyUDF">
                                <VOUCHER VCHTYPE="##VCH_TYPE##" Action="Create" OBJVIEW="##PERSISTED_VIEW##">
                                    <DATE>##DATE##</DATE>
                                    <REFERENCEDATE>##DATE##</REFERENCEDATE>
                                    <VCHSTATUSDATE>##DATE##</VCHSTATUSDATE>
                                    <GSTREGISTRATIONTYPE>##GST_REG_TYPE##</GSTREGISTRATIONTYPE>
                                    <STATENAME>##BUYER_STATE##</STATENAME>
                                    <PARTYGSTIN>##BUYER_GSTIN##</PARTYGSTIN>
                                    <PLACEOFSUPPLY>##PLACE_OF_SUPPLY##</PLACEOFSUPPLY>
                                    <CMPGSTIN>##CMP_GSTIN##</CMPGSTIN>
                                    <CMPGSTREGISTRATIONTYPE>##CMP_REG_TYPE##</CMPGSTREGISTRATIONTYPE>
                                    <CMPGSTSTATE>##CMP_STATE##</CMPGSTSTATE>
                                    <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
                                    <VOUCHERNUMBER>##VCH_NO##</VOUCHERNUMBER>
                                    <PARTYLEDGERNAME>##PARTY_NAME##</PARTYLEDGERNAME>
                                    <PARTYNAME>##PARTY_NAME##</PARTYNAME>
                                    <PARTYMAILINGNAME>##PARTY_MAILING_NAME##</PARTYMAILINGNAME>
                                    <BASICBASEPARTYNAME>##PARTY_NAME##</BASICBASEPARTYNAME>
                                    ##BUYER_CONSIGNEE_BLOCK##
                                    <NARRATION>##NARRATION##</NARRATION>
                                    <ENTEREDBY>##USER##</ENTEREDBY>
                                    <ALTEREDBY>##USER##</ALTEREDBY>
                                    <COUNTRYOFRESIDENCE>##COUNTRY##</COUNTRYOFRESIDENCE>
                                    <ISPOSTDATED>##IS_POSTDATED##</ISPOSTDATED>
                                    <FBTPAYMENTTYPE>Default</FBTPAYMENTTYPE>
                                    <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
                                    ##VCHENTRYMODE##
                                    <DUEBY>##DUE_DATE##</DUEBY>
                                    <REFERENCE>##REFERENCE##</REFERENCE>
                                    <REFERENCEDETAILS>##REFERENCEDETAILS##</REFERENCEDETAILS>
                                    <PAYSLIPORDERNUMBER>##PAYSLIPORDERNUMBER##</PAYSLIPORDERNUMBER>
                                    <ISOPTIONAL>##IS_OPTIONAL##</ISOPTIONAL>
                                    <ISINVOICE>##IS_INVOICE##</ISINVOICE>
                                    <PERSISTEDVIEW>##PERSISTED_VIEW##</PERSISTEDVIEW>
                                    ##LEDGER_ENTRIES_BLOCK##
                                    ##INVENTORY_ENTRIES_BLOCK##
                                </VOUCHER>
                            </TALLYMESSAGE>
                        </REQUESTDATA>
                    </IMPORTDATA>
                </BODY>
            </ENVELOPE>
            """;

            // Defaults for accounting vouchers. The four invoice types override all three values,
            // and other types become optional only when the payload sets isOptional to true.
            String isOpt = "No";
            String isInv = "No";
            String persView = "Accounting Voucher View";
            
            if ("Sales".equalsIgnoreCase(vchType) || "Purchase".equalsIgnoreCase(vchType) || "Credit Note".equalsIgnoreCase(vchType) || "Debit Note".equalsIgnoreCase(vchType)) {
                isOpt = "Yes";
                isInv = "Yes";
                persView = "Invoice Voucher View";
            } else if (Boolean.TRUE.equals(v.getIsOptional())) {
                isOpt = "Yes";
            }

            // Entry mode: "Item Invoice" whenever inventory lines exist, whatever the type,
            // otherwise "Accounting Invoice" for the listed trading and order types. Any other
            // type, such as Journal, gets no element.
            String vchEntryMode = "";
            if (v.getInventoryEntries() != null && !v.getInventoryEntries().isEmpty()) {
                vchEntryMode = "<VCHENTRYMODE>Item Invoice</VCHENTRYMODE>";
            } else if ("Sales".equalsIgnoreCase(vchType) || "Purchase".equalsIgnoreCase(vchType) || "Credit Note".equalsIgnoreCase(vchType) || "Debit Note".equalsIgnoreCase(vchType) || "Delivery Note".equalsIgnoreCase(vchType) || "Receipt Note".equalsIgnoreCase(vchType) || "Sales Order".equalsIgnoreCase(vchType) || "Purchase Order".equalsIgnoreCase(vchType)) {
                vchEntryMode = "<VCHENTRYMODE>Accounting Invoice</VCHENTRYMODE>";
            }

            // Header values are filled first, while the entry blocks are still placeholders, so
            // these replace calls never scan or alter the text inside the entry blocks.
            String xml = baseXml
                .replace("##VCHENTRYMODE##", vchEntryMode)
                .replace("##COMPANY_NAME##", escapeXml(tallyCompanyName))
                .replace("##VCH_TYPE##", escapeXml(vchType))
                .replace("##DATE##", v.getVoucherDate() != null ? v.getVoucherDate().replace("-", "") : "")
                .replace("##VCH_NO##", v.getVoucherNumber() != null ? escapeXml(v.getVoucherNumber()) : "")
                .replace("##NARRATION##", v.getNarration() != null ? escapeXml(v.getNarration()) : "")
                .replace("##USER##", "a")
                .replace("##COUNTRY##", v.getPartyCountryName() != null ? escapeXml(v.getPartyCountryName()) : "India")
                .replace("##PARTY_MAILING_NAME##", v.getPartyMailingName() != null ? escapeXml(v.getPartyMailingName()) : (v.getPartyLedgerName() != null ? escapeXml(v.getPartyLedgerName()) : ""))
                .replace("##GST_REG_TYPE##", v.getGstRegistrationType() != null ? escapeXml(v.getGstRegistrationType()) : "Regular")
                .replace("##BUYER_STATE##", escapeXml(vchLevelBuyerState))
                .replace("##BUYER_GSTIN##", escapeXml(vchLevelBuyerGstin))
                .replace("##PLACE_OF_SUPPLY##", escapeXml(vchLevelPos))
                .replace("##CMP_GSTIN##", v.getCmpGst() != null ? escapeXml(v.getCmpGst()) : "")
                .replace("##CMP_REG_TYPE##", v.getCmpRegType() != null ? escapeXml(v.getCmpRegType()) : "Regular")
                .replace("##CMP_STATE##", v.getCmpState() != null ? escapeXml(v.getCmpState()) : "");

            // Contra and Journal vouchers lose their PARTYLEDGERNAME element entirely, and the
            // other party-name placeholders become empty. All other types use the payload's party
            // ledger.
            if ("Contra".equalsIgnoreCase(vchType) || "Journal".equalsIgnoreCase(vchType)) {
                xml = xml.replace("<PARTYLEDGERNAME>##PARTY_NAME##</PARTYLEDGERNAME>", "").replace("##PARTY_NAME##", "");
            } else {
                xml = xml.replace("##PARTY_NAME##", v.getPartyLedgerName() != null ? escapeXml(v.getPartyLedgerName()) : "");
            }

            // DUEBY carries effectiveDueDate, which falls back to the voucher date, with hyphens
            // removed.
            xml = xml.replace("##DUE_DATE##", effectiveDueDate != null ? effectiveDueDate.replace("-", "") : "")
            .replace("##IS_POSTDATED##", "No")
            .replace("##REFERENCE##", v.getReferenceNumber() != null ? escapeXml(v.getReferenceNumber()) : "")
            .replace("##REFERENCEDETAILS##", v.getReferenceDetails() != null ? escapeXml(v.getReferenceDetails()) : "");

            // The original invoice number and date are inserted just before the closing VOUCHER
            // tag. Escaping keeps payload text from containing a second "</VOUCHER>", so each
            // insert lands once. When both are given, the date ends up after the number.
            if (v.getOriginalInvoiceNo() != null && !v.getOriginalInvoiceNo().isEmpty()) {
                xml = xml.replace("</VOUCHER>", "<BASICORIGINALINVNO>" + escapeXml(v.getOriginalInvoiceNo()) + "</BASICORIGINALINVNO>\n</VOUCHER>");
            }
            if (v.getOriginalInvoiceDate() != null && !v.getOriginalInvoiceDate().isEmpty()) {
                xml = xml.replace("</VOUCHER>", "<BASICORIGINALINVDATE>" + v.getOriginalInvoiceDate().replace("-", "") + "</BASICORIGINALINVDATE>\n</VOUCHER>");
            }

            // Entry blocks are spliced in last. Every inventory placeholder is replaced, and
            // whichever one a template lacks is simply not found.
            xml = xml.replace("##PAYSLIPORDERNUMBER##", v.getPaySlipOrderNumber() != null ? escapeXml(v.getPaySlipOrderNumber()) : "")
            .replace("##IS_OPTIONAL##", isOpt)
            .replace("##IS_INVOICE##", isInv)
            .replace("##PERSISTED_VIEW##", persView)
            .replace("##LEDGER_ENTRIES_BLOCK##", leBlock.toString())
            .replace("##INVENTORY_ENTRIES_BLOCK##", invBlock.toString())
            .replace("##INVENTORY_IN_BLOCK##", invInBlock.toString())
            .replace("##INVENTORY_OUT_BLOCK##", invOutBlock.toString())
            .replace("##BUYER_CONSIGNEE_BLOCK##", buyerBlock);

            // Sales vouchers get transport details appended before the closing VOUCHER tag. Each
            // field prefers the dispatch details object, then the flat voucher field, then "". All
            // five elements are written even when empty.
            if ("Sales".equalsIgnoreCase(vchType)) {
                DispatchDetailsDTO dd = v.getDispatchDetails();
                String vNo = (dd != null && dd.getVehicleNo() != null) ? dd.getVehicleNo() : (v.getVehicleNo() != null ? v.getVehicleNo() : "");
                String lrNo = (dd != null && dd.getLrNumber() != null) ? dd.getLrNumber() : (v.getLrNumber() != null ? v.getLrNumber() : "");
                String lrDt = (dd != null && dd.getLrDate() != null) ? dd.getLrDate().replace("-", "") : (v.getLrDate() != null ? v.getLrDate().replace("-", "") : "");
                String tName = (dd != null && dd.getTransporterName() != null) ? dd.getTransporterName() : (v.getTransporterName() != null ? v.getTransporterName() : "");
                String tMode = (dd != null && dd.getTransportMode() != null) ? dd.getTransportMode() : (v.getTransportMode() != null ? v.getTransportMode() : "");

                String transportXml = "<BASICSHIPVEHICLENO>" + escapeXml(vNo) + "</BASICSHIPVEHICLENO>" +
                    "<BASICSHIPDOCUMENTNO>" + escapeXml(lrNo) + "</BASICSHIPDOCUMENTNO>" +
                    "<BASICSHIPPINGMETHOD>" + escapeXml(tMode) + "</BASICSHIPPINGMETHOD>" +
                    "<BASICSHIPDATE>" + lrDt + "</BASICSHIPDATE>" +
                    "<TRANSPORTERNAME>" + escapeXml(tName) + "</TRANSPORTERNAME>";

                xml = xml.replace("</VOUCHER>", transportXml + "</VOUCHER>");
            }

            // The status reported for the job is decided only by the server's response to this one
            // request.
            sendToTallyAndUpdateStatus(jobId, xml, tallyIp, tallyPort);

        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    private void sendToTallyAndUpdateStatus(Long jobId, String xml, String tallyIp, int tallyPort) {
        try {
            String tallyUrl = "http://" + tallyIp + ":" + tallyPort;
            HttpRequest tallyRequest = HttpRequest.newBuilder()
                    .uri(URI.create(tallyUrl))
                    .POST(HttpRequest.BodyPublishers.ofString(xml))
                    .header("Content-Type", "text/xml")
                    .build();

            // The full request and response are written to standard output for each job.
            System.out.println("[Data write] Tally Request: " + xml);
            HttpResponse<String> tallyResponse = tallyClient.send(tallyRequest, HttpResponse.BodyHandlers.ofString());
            String responseBody = tallyResponse.body();
            System.out.println("[Data write] Tally Response: " + responseBody);

            // Success requires the literal substring for a count of exactly 1 created or altered.
            // Example: a response with "<CREATED>0</CREATED>" and "<ALTERED>1</ALTERED>" counts as
            // success, while a count of 2 would fall into the error branch.
            if (responseBody.contains("<CREATED>1</CREATED>") || responseBody.contains("<ALTERED>1</ALTERED>")) {
                updateJobStatus(jobId, "COMPLETED", null);
            } else {
                String error = "Tally Error";
                if (responseBody.contains("<LINEERROR>")) {
                    // Only the first LINEERROR text is reported. The offset 11 is the length of
                    // the opening "<LINEERROR>" tag, and the end > start check keeps the generic
                    // "Tally Error" when the closing tag is missing or comes first.
                    int start = responseBody.indexOf("<LINEERROR>") + 11;
                    int end = responseBody.indexOf("</LINEERROR>");
                    if (end > start) error = responseBody.substring(start, end);
                }
                updateJobStatus(jobId, "FAILED", error);
            }
        } catch (Exception e) {
            updateJobStatus(jobId, "FAILED", e.getMessage());
        }
    }

    /**
     * Reports a job's final status to the backend. It is the only channel through which job
     * outcomes leave this class.
     */
    private void updateJobStatus(Long jobId, String status, String errorMessage) {
        try {
            String url = ApiEndpoints.BASE_URL + "/api/v1/sync/writeback/job/status";
            Map<String, Object> body = new HashMap<>();
            body.put("id", jobId);
            body.put("status", status);
            // A null message, such as from an exception without one, omits the errorMessage key
            // rather than sending null.
            if (errorMessage != null) body.put("errorMessage", errorMessage);
            
            // Any failure of this post is only printed, so the job keeps whatever status the
            // server last held for it.
            ApiExecutor.post(url, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
