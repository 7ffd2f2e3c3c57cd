/*
 * Header names that carry the authorization value, role id and tenant id on requests.
 */
package com.pridevio.connector.constants;

public final class HeaderKeys {

    private HeaderKeys() {
    }

    public static final String AUTHORIZATION = "Authorization";
    public static final String ROLE_ID       = "X-ROLE-ID";
    public static final String TENANT_ID    = "X-Tenant-Id";
}
