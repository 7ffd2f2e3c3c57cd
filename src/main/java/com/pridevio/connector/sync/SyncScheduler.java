/*
 * Runs one Runnable repeatedly on its own daemon thread. start replaces any running schedule and
 * stop shuts it down. Both are synchronized, so calls from different threads can't leave two
 * executors running.
 */
package com.pridevio.connector.sync;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the background sync task at a fixed interval on a daemon thread.
 */
public class SyncScheduler {
    private final Runnable task;
    private ScheduledExecutorService executor;

    public SyncScheduler(Runnable task) {
        this.task = task;
    }

    public synchronized void start(int intervalSeconds) {
        stop();
        // A daemon thread doesn't keep the JVM alive at exit.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Auto-Sync-Scheduler");
            t.setDaemon(true);
            return t;
        });
        // Each run starts intervalSeconds after the previous one ends, so runs never overlap, and
        // the first run comes one interval after start. An exception escaping a run would cancel
        // all later runs, hence the catch.
        executor.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Exception e) {
                System.err.println("[SCHEDULER] Auto-sync run failed: " + e.getMessage());
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        System.out.println("[SCHEDULER] Started with interval " + intervalSeconds + "s");
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow also interrupts a run in progress.
            executor.shutdownNow();
            executor = null;
            System.out.println("[SCHEDULER] Stopped");
        }
    }
}
