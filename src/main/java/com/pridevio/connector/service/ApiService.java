/*
 * Turns connector data into JSON and sends it to the backend, or fetches backend data back, always
 * through the static calls of ApiExecutor. Config and state reads run first during setup, and
 * company, master, voucher, report and licence calls then carry the data. State is read from
 * AppState (Tally host and port) and AppSession (tenantId). Some methods swallow failures and
 * return null or an empty value. Others let ApiExecutor exceptions, or the RuntimeException from
 * toJson, reach the caller, so each method's contract must be checked before a caller relies on
 * it.
 */
package com.pridevio.connector.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.dto.master.CostCentreDTO;
import com.pridevio.connector.dto.master.GodownDTO;
import com.pridevio.connector.dto.master.GroupDTO;
import com.pridevio.connector.dto.master.LedgerDTO;
import com.pridevio.connector.dto.master.StockCategoryDTO;
import com.pridevio.connector.dto.master.StockGroupDTO;
import com.pridevio.connector.dto.master.StockItemDTO;
import com.pridevio.connector.dto.master.TaxUnitDTO;
import com.pridevio.connector.dto.master.UnitDTO;
import com.pridevio.connector.dto.master.VoucherTypeDTO;
import com.pridevio.connector.dto.report.FinancialYearDTO;
import com.pridevio.connector.dto.voucher.VoucherDTO;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiService {

    /**
     * Returns null when the failure message carries the first-time-user or API_FAILED marker, so
     * the caller can treat a missing config as "not set up yet"; any other RuntimeException is
     * rethrown unchanged.
     */
    public static JsonNode fetchTallyConfig() throws Exception {
        try {
            return ApiExecutor.get(ApiEndpoints.TALLY_CONFIG);
        } catch (RuntimeException e) {
            if (e.getMessage().contains("First Time User") || e.getMessage().contains("API_FAILED")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Uses the same null-on-marker rule as fetchTallyConfig, but reads the sync configuration
     * endpoint.
     */
    public static JsonNode fetchSyncConfig() throws Exception {
        try {
            return ApiExecutor.get(ApiEndpoints.SYNC_CONFIGURATION);
        } catch (RuntimeException e) {
            if (e.getMessage().contains("First Time User") || e.getMessage().contains("API_FAILED")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Builds a map holding only those alter-id keys the response actually contains, each read as a
     * long. Any exception, or a null or missing node, yields an empty map, so callers must read an
     * absent key as "no saved position".
     */
    public static Map<String, Object> getSyncState(String companyGuid) {
        try {
            JsonNode res = ApiExecutor.get(ApiEndpoints.SYNC_STATE + companyGuid);
            if (res != null && !res.isMissingNode()) {
                Map<String, Object> state = new java.util.HashMap<>();
                // For example, a response of {"lastAlterId": 120} gives a map with just
                // lastAlterId=120L, and the other two keys stay absent.
                if (res.has("lastAlterId"))
                    state.put("lastAlterId", res.get("lastAlterId").asLong());
                if (res.has("lastStockItemAlterId"))
                    state.put("lastStockItemAlterId", res.get("lastStockItemAlterId").asLong());
                if (res.has("lastLedgerAlterId"))
                    state.put("lastLedgerAlterId", res.get("lastLedgerAlterId").asLong());
                return state;
            }
        } catch (Exception e) {
            System.err.println("[API] Failed to fetch sync state: " + e.getMessage());
        }
        return new java.util.HashMap<>();
    }

    public static void saveLicenseInfo(String licenseXml) {
        Map<String, String> headers = new java.util.HashMap<>();
        // The host and port come from AppState, so they must be set before this call or the
        // headers carry whatever AppState holds at that moment.
        headers.put("X-Tally-Host", com.pridevio.connector.util.AppState.tallyIp);
        headers.put("X-Tally-Port", String.valueOf(com.pridevio.connector.util.AppState.tallyPort));
        ApiExecutor.postRaw(ApiEndpoints.SAVE_LICENSE_INFO, licenseXml, headers);
    }

    public static JsonNode getAddedCompanies() {
        // Exceptions from ApiExecutor are not caught here; getCompanyByGuid relies on its own
        // catch to absorb them.
        return ApiExecutor.get(ApiEndpoints.BASE_URL + "/api/tenants/tally/companies");
    }

    /**
     * Fetches the whole company list and scans it in order, returning the first entry whose GUID
     * matches. It returns null when nothing matches, when the response is not an array, or when
     * the fetch or mapping fails.
     */
    public static com.pridevio.connector.model.Company getCompanyByGuid(String guid) {
        try {
            JsonNode companies = getAddedCompanies();
            if (companies != null && companies.isArray()) {
                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                // Unknown fields in the backend JSON are ignored, so extra properties do not stop
                // a node from mapping to Company.
                mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);
                for (JsonNode node : companies) {
                    com.pridevio.connector.model.Company company = mapper.treeToValue(node,
                            com.pridevio.connector.model.Company.class);
                    // The parameter sits on the left of equals, so a company whose GUID is null
                    // simply does not match.
                    if (guid.equals(company.getGuid())) {
                        return company;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[API] Failed to get company by GUID: " + e.getMessage());
        }
        return null;
    }

    /**
     * Copies the company fields into a flat map and posts it to the same ADD_COMPANY endpoint that
     * addCompany uses. Every failure, from serialization or from the post, is logged and not
     * thrown, so the caller cannot tell whether the update reached the backend.
     */
    public static void updateCompanyInfo(com.pridevio.connector.model.Company company) {
        try {
            Map<String, Object> data = new java.util.HashMap<>();
            data.put("name", company.getName());
            data.put("guid", company.getGuid());
            data.put("formalName", company.getFormalName());
            data.put("booksFrom", company.getBooksFrom());
            data.put("gstin", company.getGstin());
            data.put("pan", company.getPan());
            data.put("phone", company.getPhone());
            data.put("financialYearFrom", company.getFinancialYearFrom());
            data.put("financialYearTo", company.getFinancialYearTo());
            data.put("lastVoucherDate", company.getLastVoucherDate());
            data.put("isSeparateActualBilledQty", company.getIsSeparateActualBilledQty());
            data.put("isDiscountApplicable", company.getIsDiscountApplicable());
            data.put("isCostCenterOn", company.getIsCostCenterOn());
            data.put("isInventoryOn", company.getIsInventoryOn());
            data.put("isAccountingOn", company.getIsAccountingOn());
            data.put("isPayrollOn", company.getIsPayrollOn());
            data.put("cinNumber", company.getCinNumber());
            data.put("isBillWiseOn", company.getIsBillWiseOn());
            data.put("isBatchesOn", company.getIsBatchesOn());
            data.put("baseCurrency", company.getBaseCurrency());
            data.put("address", company.getAddress());
            data.put("email", company.getEmail());
            data.put("state", company.getState());
            data.put("tallyProductVersion", company.getTallyProductVersion());
            data.put("tallyProductName", company.getTallyProductName());
            data.put("timezone", company.getTimezone());
            data.put("mobile", company.getMobile());
            // A null flag is sent as false, so the payload always holds a boolean for isDeleted.
            if (company.getIsDeleted() != null) {
                data.put("isDeleted", company.getIsDeleted());
            } else {
                data.put("isDeleted", false);
            }

            // Financial year is the last dash-separated part of financialYearFrom
            int year = 0;
            // For example, "01-Apr-2024" splits into [01, Apr, 2024] and gives 2024. A value with
            // no dash, or with a non-numeric last part, leaves year at 0.
            try {
                if (company.getFinancialYearFrom() != null && company.getFinancialYearFrom().contains("-")) {
                    String[] parts = company.getFinancialYearFrom().split("-");
                    year = Integer.parseInt(parts[parts.length - 1]);
                }
            } catch (Exception e) {
                System.err.println("[API] Failed to parse financial year from: " + company.getFinancialYearFrom());
            }
            // A year of 0 is still sent, standing for a year that could not be read.
            data.put("financialYear", year);

            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            String json = mapper.writeValueAsString(data);

            System.out.println("[API] Updating company info on backend: " + company.getName());
            System.out.println("[DEBUG] Payload: " + json);
            ApiExecutor.postRaw(ApiEndpoints.ADD_COMPANY, json);
        } catch (Exception e) {
            System.err.println("[API] Failed to update company info: " + e.getMessage());
        }
    }

    public static void addCompany(String companyJson) {
        ApiExecutor.postRaw(ApiEndpoints.ADD_COMPANY, companyJson);
    }

    public static void deleteCompany(String companyGuid) {
        ApiExecutor.delete(ApiEndpoints.DELETE_COMPANY + companyGuid);
    }

    // Auth/OTP
    public static void sendOtp(String identifier, boolean isEmail) throws Exception {
        // The email path posts a JSON body to the email endpoint. The mobile path sends the number
        // twice, URL-encoded in the query string and again in the JSON body.
        if (isEmail) {
            Map<String, Object> body = Map.of("email", identifier);
            ApiExecutor.postRaw(ApiEndpoints.EMAIL_OTP_SEND, toJson(body));
        } else {
            String url = ApiEndpoints.OTPSEND + "?mobile=" + java.net.URLEncoder.encode(identifier, StandardCharsets.UTF_8);
            Map<String, Object> body = Map.of("mobile", identifier);
            ApiExecutor.postRaw(url, toJson(body));
        }
    }

    public static void verifyOtp(String identifier, String otp, boolean isEmail) throws Exception {
        if (isEmail) {
            Map<String, Object> body = Map.of("email", identifier, "otp", otp);
            ApiExecutor.postRaw(ApiEndpoints.EMAIL_OTP_VERIFY, toJson(body));
        } else {
            // The mobile number is URL-encoded before it goes into the query string, while the OTP
            // is appended as given.
            String url = ApiEndpoints.OTPVERIFY + "?mobile=" + java.net.URLEncoder.encode(identifier, StandardCharsets.UTF_8) + "&otp=" + otp;
            Map<String, Object> body = Map.of("mobile", identifier, "otp", otp);
            ApiExecutor.postRaw(url, toJson(body));
        }
    }

    // Data Sync
    public static void syncData(String syncJson) {
        // The sync JSON is posted exactly as the caller built it, with no serialization here.
        ApiExecutor.postRaw(ApiEndpoints.SYNC_DATA, syncJson);
    }

    // Master Uploads
    public static void uploadGroups(List<GroupDTO> data) {
        // Each upload method below serializes its whole list through toJson and posts it to a
        // fixed path under BASE_URL. A serialization failure surfaces as a RuntimeException from
        // toJson before any request is sent.
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/groups", toJson(data));
    }

    public static void uploadLedgers(List<LedgerDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/ledgers", toJson(data));
    }

    public static void uploadStockGroups(List<StockGroupDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/stock-groups", toJson(data));
    }

    public static void uploadStockCategories(List<StockCategoryDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/stock-categories", toJson(data));
    }

    public static void uploadStockItems(List<StockItemDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/stock-items", toJson(data));
    }

    public static void uploadGodowns(List<GodownDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/godowns", toJson(data));
    }

    public static void uploadCostCentres(List<CostCentreDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/cost-centres", toJson(data));
    }

    public static void uploadUnits(List<UnitDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/units", toJson(data));
    }

    public static void uploadVoucherTypes(List<VoucherTypeDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/voucher-types", toJson(data));
    }

    public static void uploadTaxUnits(List<TaxUnitDTO> data) {
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/tax-units", toJson(data));
    }

    public static void uploadVouchersJson(List<VoucherDTO> data) {
        // Vouchers go to a batch path, so one call sends the whole list at once.
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/vouchers/batch", toJson(data));
    }

    public static void reconcileVouchers(String companyGuid, List<String> guids, String from, String to) {
        // The date strings are placed in the query exactly as passed, so their format is whatever
        // the backend expects. The body is the JSON array of voucher GUIDs.
        String url = ApiEndpoints.BASE_URL + "/api/tenants/tally/vouchers/reconcile/" + companyGuid
                + "?fromDate=" + from + "&toDate=" + to;
        ApiExecutor.postRaw(url, toJson(guids));
    }

    public static void reconcileMasters(String companyGuid, String masterType, List<String> guids) {
        // The master type goes into the path before the company GUID, and the body is the JSON
        // array of that type's GUIDs.
        String url = ApiEndpoints.BASE_URL + "/api/tenants/tally/masters/reconcile/" + masterType + "/" + companyGuid;
        ApiExecutor.postRaw(url, toJson(guids));
    }

    // Licensing
    public static void redeemActivationKey(String key, Long tenantId) throws Exception {
        // A HashMap is used because Map.of rejects null values, and tenantId may be null.
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("activationKey", key);
        body.put("tenantId", tenantId);
        ApiExecutor.postRaw(ApiEndpoints.REDEEM_LICENSE, toJson(body));
    }


    // Custom Reports
    public static void uploadReportData(String companyGuid, String reportName, String jsonPayload, String financialYear) {
        // jsonPayload is stored as a String value, so Jackson writes it as an escaped JSON string
        // and not as a nested object. financialYear is left out entirely when it is null.
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("companyGuid", companyGuid);
        data.put("reportName", reportName);
        data.put("payload", jsonPayload);
        if (financialYear != null) {
            data.put("financialYear", financialYear);
        }
        ApiExecutor.postRaw(ApiEndpoints.BASE_URL + "/api/tenants/tally/reports", toJson(data));
    }

    public static List<FinancialYearDTO> getFinancialYears(String companyGuid) {
        try {
            // The tenant id is read from the session. Without it the method returns an empty list
            // and makes no request.
            String tenantId = com.pridevio.connector.context.AppSession.getString("tenantId");
            if (tenantId == null)
                return new ArrayList<>();

            String url = ApiEndpoints.BASE_URL + "/api/mobile/reports/financial-years?tenantId=" + tenantId + "&companyId=" + companyGuid;
            JsonNode res = ApiExecutor.get(url);
            if (res != null && res.isArray()) {
                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                // The JavaTimeModule is registered so that java.time fields in FinancialYearDTO
                // can be read from the response.
                mapper.registerModule(new com.fasterxml.jackson.datatype.jsr310.JavaTimeModule());
                // The whole array node is mapped in a single call; a non-array or null response
                // falls through to the empty list.
                return java.util.Arrays.asList(mapper.treeToValue(res, FinancialYearDTO[].class));
            }
        } catch (Exception e) {
            System.err.println("[API] Failed to fetch financial years: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    // Helpers
    private static String toJson(Object o) {
        // Serializes any value with a new ObjectMapper and logs the JSON length. A checked Jackson
        // exception is wrapped in a RuntimeException, so callers do not have to declare it and see
        // the failure as unchecked.
        try {
            String json = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(o);
            System.out.println("[API] Serialized DTO to JSON. Length: " + json.length());
            return json;
        } catch (Exception e) {
            System.err.println("[API] Failed to serialize DTO: " + e.getMessage());
            throw new RuntimeException("Failed to serialize DTO", e);
        }
    }
}
