/*
 * Snapshot of one sync task's progress: a name, a progress value, a status message, and running
 * and error flags. Values are set only through the constructors and read back through getters,
 * with no setters.
 */
package com.pridevio.connector.model;

public class SyncStatusInfo {
    private String taskName;
    private double progress;
    private String statusMessage;
    private boolean isRunning;

	private boolean isError;

    /**
     * The four-argument form delegates with isError false, so callers reporting normal progress
     * need not pass the flag.
     */
    public SyncStatusInfo(String taskName, double progress, String statusMessage, boolean isRunning) {
        this(taskName, progress, statusMessage, isRunning, false);
    }

    public SyncStatusInfo(String taskName, double progress, String statusMessage, boolean isRunning, boolean isError) {
        this.taskName = taskName;
        this.progress = progress;
        this.statusMessage = statusMessage;
        this.isRunning = isRunning;
        this.isError = isError;
    }

    public String getTaskName() { return taskName; }
    public double getProgress() {
    	return progress;
    }
    public String getStatusMessage() { return statusMessage; }
    public boolean isRunning() { return isRunning; }
    public boolean isError() { return isError; }
}
