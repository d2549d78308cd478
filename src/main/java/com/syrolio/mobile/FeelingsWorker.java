/*
 * Keeps Feelings data in step with the server through WorkManager: a periodic job and an on-demand
 * one-off job, both needing a network connection, run doWork, which syncs through FeelingsPhone
 * and then checks whether anything is still queued. start registers both jobs, now only the
 * one-off, and stop cancels both by their unique names. A run reports success only once the sync
 * succeeded and the pending queue is empty; otherwise WorkManager retries it with backoff.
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

public final class FeelingsWorker extends Worker {
    private static final String PERIODIC = "syrolio-feelings";
    /**
     * The one-off job's unique name is derived from the periodic one, so the two never collide.
     */
    private static final String NOW = PERIODIC + "-now";

    public FeelingsWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void start(Context context) {
        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(FeelingsWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();
        // KEEP leaves an already scheduled periodic job and its timing alone, so calling start
        // repeatedly does not reset it.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
        now(context);
    }

    static void now(Context context) {
        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(FeelingsWorker.class)
                        .setConstraints(constraints)
                        .build();
        // REPLACE drops any queued one-off run in favour of this one, so bursts of calls collapse
        // into a single pending sync.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request);
    }

    static void stop(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
        WorkManager.getInstance(context).cancelUniqueWork(NOW);
    }

    @Override
    public Result doWork() {
        // A failed sync asks for a retry rather than failure, so the run is tried again later.
        boolean synced = FeelingsPhone.sync(getApplicationContext());
        if (!synced) return Result.retry();
        synchronized (FeelingsStore.LOCK) {
            FeelingsStore store = new FeelingsStore(getApplicationContext());
            FeelingsState state = store.state();
            // Entries still pending after a sync also trigger a retry, so the job keeps going
            // until the queue drains.
            return state.pending().length() == 0 ? Result.success() : Result.retry();
        }
    }
}
