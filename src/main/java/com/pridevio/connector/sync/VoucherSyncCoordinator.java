package com.pridevio.connector.sync;

import java.util.HashMap;
import java.util.Map;

public class VoucherSyncCoordinator {
    public static Map<String, Integer> syncVouchersIncremental(String companyId, String companyName, boolean isFullSync, SyncProgressListener listener) { return new HashMap<>(); }
    public static void reconcileVouchers(String companyId, String companyName, String fromDate, String toDate) { }
}
