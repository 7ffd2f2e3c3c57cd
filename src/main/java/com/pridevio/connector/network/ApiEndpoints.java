/*
 * Central list of backend URLs, each built once at class initialisation by appending a fixed path
 * to the base URL that PropertyLoader returns for the key api.base.url. Constants whose paths end
 * in a slash (DELETE_COMPANY, SYNC_STATE, USERS) are prefixes that callers complete with an id,
 * and getUserEndpoint does this for USERS. The private constructor keeps the class from being
 * instantiated.
 */
package com.pridevio.connector.network;

import com.pridevio.connector.config.PropertyLoader;
import com.pridevio.connector.dashboard.controller.TallySyncSettingsRequest;

public final class ApiEndpoints {

    private ApiEndpoints() {}

    /**
     * Static fields initialise in text order and every URL below reads this one, so it must stay
     * declared above them; a forward reference by simple name would not compile.
     */
    public static final String BASE_URL = PropertyLoader.get("api.base.url");

    /* ===========================
       AUTH APIs
       =========================== */
    
    public static final String CONNECTOR_UPDATE_URL =
            BASE_URL + "/api/public/connector/version";

    public static final String LOGIN =
            BASE_URL + "/api/auth/login";

    public static final String SIGNUP =
            BASE_URL + "/api/tenants/signup";

    public static final String LOGOUT =
            BASE_URL + "/api/auth/logout";

    public static final String VERIFY_PASSWORD =
            BASE_URL + "/api/auth/verify-password";

    public static final String SET_PASSWORD =
            BASE_URL + "/api/auth/set-password";

    public static final String HANDOFF_CREATE =
            BASE_URL + "/api/auth/handoff/create";

    public static final String DASHBOARD =
            BASE_URL + "/dashboard";

    /* ===========================
       TALLY / CONFIG APIs
       =========================== */

    public static final String TALLY_CONFIG =
            BASE_URL + "/api/tenants/tally/config";

    public static final String SAVE_LICENSE_INFO =
            BASE_URL + "/api/tenants/tally/save-license-info";

    public static final String ADD_COMPANY =
            BASE_URL + "/api/tenants/tally/add-company";

    /**
     * Ends in a slash, so it is only a prefix: callers append the id to form the full path.
     */
    public static final String DELETE_COMPANY =
            BASE_URL + "/api/tenants/tally/companies/";

    /* ===========================
       SYNC APIs
       =========================== */

    public static final String SYNC_DATA =
            BASE_URL + "/api/tenants/sync-data";

    public static final String UPLOAD_MASTERS =
            BASE_URL + "/api/tenants/tally/masters";

    public static final String UPLOAD_VOUCHERS =
            BASE_URL + "/api/tenants/tally/vouchers";

   

    public static void SYNC_CONFIGURATION(TallySyncSettingsRequest payload) {
        
    }

    
    /**
     * This field shares its name with the method above, and Java keeps fields and methods in
     * separate namespaces, so both resolve.
     */
    public static final String SYNC_CONFIGURATION =
            BASE_URL + "/api/tally/sync-settings";

    /**
     * Ends in a slash, so callers append an id to complete the path.
     */
    public static final String SYNC_STATE =
            BASE_URL + "/api/tenants/tally/sync-state/";
    
 // licensing & configuration
   
    public static final String COMPANY_CONFIG =
    		BASE_URL + "/api/company-config/details/list";
    
    public static final String ACTIVE_PLAN =
    		BASE_URL + "/api/admin/plans/active/plan";

   
    public static final String REDEEM_LICENSE =
    		BASE_URL + "/api/vendor/licenses/redeem";

 
    /* ===========================
       USER APIs
       =========================== */

    public static final String USERS =
            BASE_URL + "/api/users/";

    /* ===========================
       OTPS APIs
       =========================== */
    
    public static final String OTPSEND =
    		BASE_URL + "/api/otp/send";
    
  

    public static final String OTPVERIFY =
    		BASE_URL + "/api/otp/verify";
   
    
    public static final String EMAIL_OTP_SEND =
            BASE_URL + "/api/email/otp/send";

    public static final String EMAIL_OTP_VERIFY =
            BASE_URL + "/api/email/otp/verify";

    /* ===========================
       HELPER METHODS
       =========================== */

    public static String getUserEndpoint(String id) {
        // This is plain concatenation; USERS already ends in a slash, so getUserEndpoint("42")
        // yields BASE_URL + "/api/users/42". A null id becomes the text "null".
        return USERS + id;
    }
}
