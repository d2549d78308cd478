/*
 * Runs MedicineSync through WorkManager in two ways: a unique periodic job every 15 minutes, and a
 * unique one-time job on request. Both wait for a connected network. doWork() uses 15-second
 * connect and 30-second read timeouts and refreshes reminders after OK or FAILED. It asks
 * WorkManager for a retry when the sync failed.
 */
package com.syrolio.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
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

public final class MedicineSyncWorker extends Worker {
    private static final String PERIODIC = "syrolio-medicine-sync";
    private static final String IMMEDIATE = PERIODIC + "-now";

    public MedicineSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * KEEP leaves an existing periodic job in place, so calling this again does not restart the
     * 15-minute period.
     */
    static void schedule(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(MedicineSyncWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(network())
                        .build()
        );
    }

    /**
     * REPLACE swaps any queued immediate sync for this new request, so repeated taps leave only
     * one job waiting.
     */
    static void syncNow(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(MedicineSyncWorker.class)
                        .setConstraints(network())
                        .build()
        );
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE);
    }

    private static Constraints network() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final MedicineSync.Outcome outcome = MedicineSync.run(context, 15_000, 30_000, false);
        // With no configuration, or a rejected key, there is nothing to retry. success() ends the
        // work, and reminders are not refreshed.
        if (outcome == MedicineSync.Outcome.NOT_CONFIGURED
                || outcome == MedicineSync.Outcome.REJECTED) {
            return Result.success();
        }
        MedicineReminders.refresh(context);
        // FAILED returns retry(), so WorkManager runs the job again later under its backoff rules.
        return outcome == MedicineSync.Outcome.OK ? Result.success() : Result.retry();
    }
}
