/*
 * Defines the key strings under which identity, license, connected-company, sync-statistics and
 * sync-permission values are stored and looked up. AddCompanyController reads the logged-in user's
 * email through AppSession.getString(AuthKeys.USER_EMAIL), so writers and readers of those values
 * must share these exact strings. Changing a key's text makes values stored under the old text
 * unreachable by code that uses the new constant.
 */
package com.pridevio.connector.constants;

public final class AuthKeys {

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private AuthKeys() {
    }

    // JWT & identity
    public static final String ACCESS_TOKEN     = "accessToken";
    public static final String ROLE_ID          = "roleId";
    public static final String USER_ID          = "userId";
    public static final String TENANT_ID        = "tenantId";
    /**
     * The delete-company flow sends its OTP to the address stored under this key and stops with an
     * error when it is missing or blank.
     */
    public static final String USER_EMAIL       = "userEmail";

    // License
    public static final String LICENSE_SERIAL       = "licenseSerial";
    public static final String LICENSE_EXPIRY       = "licenseExpiry";
    public static final String LICENSE_EMAIL        = "licenseEmail";
    public static final String LICENSE_WARNING      = null;

    // Company
    public static final String CONNECTED_COMPANY_NAME = "connectedCompanyName";
    public static final String CONNECTED_COMPANY_GUID = "connectedCompanyGuid";
    public static final String LAST_SYNC_TIME         = "lastSyncTime";

    // Sync stats — masters
    public static final String STATS_MASTERS              = "statsMasters";
    public static final String STATS_MASTERS_GROUPS       = "statsMastersGroups";
    public static final String STATS_MASTERS_LEDGERS      = "statsMastersLedgers";
    public static final String STATS_MASTERS_UNITS        = "statsMastersUnits";
    public static final String STATS_MASTERS_STOCK_ITEMS  = "statsMastersStockItems";
    public static final String STATS_MASTERS_GODOWNS      = "statsMastersGodowns";
    public static final String STATS_MASTERS_STOCK_GROUPS = "statsMastersStockGroups";
    public static final String STATS_MASTERS_STOCK_CATEGORIES = "statsMastersStockCategories";
    public static final String STATS_MASTERS_COST_CENTRES = "statsMastersCostCentres";
    public static final String STATS_MASTERS_VOUCHER_TYPES = "statsMastersVoucherTypes";
    public static final String STATS_MASTERS_TAX_UNITS    = "statsMastersTaxUnits";

    // Sync stats — vouchers
    public static final String STATS_VOUCHERS             = "statsVouchers";
    public static final String STATS_VOUCHERS_TYPES_LIST  = "statsVouchersTypesList";
    /**
     * This constant ends in an underscore, unlike the others, so it serves as a prefix that a
     * further part is joined to, rather than as a key by itself.
     */
    public static final String STATS_VOUCHERS_TYPE_PREFIX = "statsVouchersType_";
    public static final String STATS_ERRORS               = "statsErrors";

    // Setting
    public static final String SYNC_ALLOWED  = "syncAllowed";
    public static final String LICENSE_STATUS       = "licenseStatus";
    public static final String LICENSE_BLOCK_REASON = "licenseBlockReason";
}
