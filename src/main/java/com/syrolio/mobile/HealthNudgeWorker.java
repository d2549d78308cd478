/*
 * Schedules background health-nudge syncing through WorkManager, using a unique periodic job every
 * 15 minutes and a unique one-off job, both gated on a connected network. start enqueues both
 * jobs, now enqueues only the one-off, and stop cancels both by name. Each run hands off to
 * HealthNudges.sync and asks WorkManager to retry when sync reports failure.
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

public final class HealthNudgeWorker extends Worker {
  /**
   * The two names differ, so the one-off and the periodic job never replace each other under
   * unique-work rules.
   */
  private static final String NOW = "syrolio-health-nudges-now";
  private static final String PERIODIC = "syrolio-health-nudges";

  public HealthNudgeWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  static void start(Context context) {
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    // KEEP leaves an existing periodic job and its timing alone, so calling start on every app
    // load does not reset the 15-minute cycle.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      PERIODIC,
      ExistingPeriodicWorkPolicy.KEEP,
      new PeriodicWorkRequest.Builder(HealthNudgeWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    );
    now(context);
  }

  static void now(Context context) {
    // KEEP makes repeated now calls collapse into the one-off request that is still pending.
    WorkManager.getInstance(context).enqueueUniqueWork(
      NOW,
      ExistingWorkPolicy.KEEP,
      new OneTimeWorkRequest.Builder(HealthNudgeWorker.class)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    );
  }

  static void stop(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(PERIODIC);
    WorkManager.getInstance(context).cancelUniqueWork(NOW);
  }

  @Override
  public Result doWork() {
    // sync returns true when no device is configured, so unconfigured runs finish as success
    // instead of retrying forever.
    return HealthNudges.sync(getApplicationContext()) ? Result.success() : Result.retry();
  }
}
