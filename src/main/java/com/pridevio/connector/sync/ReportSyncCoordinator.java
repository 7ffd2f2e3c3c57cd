package com.pridevio.connector.sync;

public class ReportSyncCoordinator {
    public static void syncReports(String companyId, String companyName, SyncProgressListener listener) { }
}
