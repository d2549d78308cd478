/*
 * Schedules appointment syncs through WorkManager as a periodic job every 15 minutes and an
 * on-demand job, both only while a network is connected, and each run calls AppointmentSync.
 */
package com.syrolio.mobile;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class AppointmentSyncWorker extends Worker {
    private static final String PERIODIC = "syrolio-appointment-sync";
    private static final String IMMEDIATE = "syrolio-appointment-sync-now";

    public AppointmentSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void schedule(Context context) {
        // KEEP leaves an already-scheduled periodic job and its timing in place, so calling this
        // repeatedly does not reset the schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AppointmentSyncWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(network()).build());
    }

    static void syncNow(Context context) {
        // REPLACE cancels a still-pending immediate sync so only the latest request runs.
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(AppointmentSyncWorker.class).setConstraints(network())
                        .build());
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE);
    }

    private static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppointmentSync.Outcome outcome = AppointmentSync.run(context, 15000, 30000);
        // Unconfigured or rejected outcomes finish as success so WorkManager does not retry, and
        // reminders are not refreshed for them.
        if (outcome == AppointmentSync.Outcome.NOT_CONFIGURED
                || outcome == AppointmentSync.Outcome.REJECTED) return Result.success();
        // Reminders are refreshed after both OK and FAILED; only FAILED asks WorkManager to retry.
        AppointmentReminders.refresh(context);
        return outcome == AppointmentSync.Outcome.OK ? Result.success() : Result.retry();
    }
}
