/*
 * Handles the alarm broadcasts for medicine doses. An ALERT holds the broadcast open with goAsync
 * and tries a bounded sync on a background thread. It then computes and posts the due rings from
 * the stored snapshot, schedules the next wake and redraws reminders. QUIET and EXPIRE only update
 * the notification of the one dose named by the intent's day and time extras. Both executors are
 * static and shared across every receive, so alert handlers queue one after another and syncs
 * never overlap.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Alarm-manager entry point. Alerts sync briefly first; quiets and expiry do not. */
public class MedicineAlarmReceiver extends BroadcastReceiver {
  private static final int SYNC_TIMEOUT_MS = 3000;
  /**
   * The waiter gives up after 3000 + 4000 = 7000 ms, which leaves 4 s of slack beyond the 3000 ms
   * timeouts passed to the sync itself.
   */
  private static final long SYNC_WAIT_MS = SYNC_TIMEOUT_MS + 4000L;
  // Both queues are serial by design.
  private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();
  /**
   * The alert handler blocks in syncBriefly while the sync runs on SYNC. If both shared one
   * thread, the submitted sync could not start until the waiter had sat out its full 7 s.
   */
  private static final ExecutorService WAIT = Executors.newSingleThreadExecutor();

  @Override
  public void onReceive(Context context, Intent intent) {
    Context app = context.getApplicationContext();
    String action = intent.getAction();
    // The day and time extras are used only by the QUIET/EXPIRE path below.
    String day = MedicineClock.day(intent.getStringExtra(MedicineIntents.DAY));
    String time = MedicineClock.time(intent.getStringExtra(MedicineIntents.TIME));

    // Alerts keep the goAsync window until the rings have run.
    if (MedicineIntents.ALERT.equals(action)) {
      // goAsync has to be called before onReceive returns. The PendingResult then goes to
      // MedicineTasks.run together with the alert work.
      final BroadcastReceiver.PendingResult pending = goAsync();
      WAIT.execute(() -> {
        // Best-effort.
        try {
          MedicineStore store = new MedicineStore(app);
          // The sync is attempted only for a configured store. A RuntimeException from either call
          // is swallowed so the alert below still runs.
          if (store.configured()) syncBriefly(app);
        } catch (RuntimeException ignored) {
          // Rings still run from the stored snapshot.
        }
        MedicineTasks.run(pending, () -> alert(app));
      });
      // Returning here keeps an ALERT out of the QUIET/EXPIRE task below.
      return;
    }

    // Quiets and expiry update one dose's notification.
    MedicineTasks.run(
        this,
        () -> {
          // Any other action reaches this task and does nothing.
          if (!MedicineIntents.QUIET.equals(action)
              && !MedicineIntents.EXPIRE.equals(action)) {
            return;
          }
          quiet(app, day, time);
        });
  }

  private static void alert(Context app) {
    MedicineStore store = new MedicineStore(app);
    if (!store.configured()) return;
    try {
      // Compute rings under the guarded snapshot that produced them.
      MedicineAlertRun.Result result;
      MedicineSnapshot snapshot;
      // Reading the snapshot, advancing it and saving the new states happen as one step against
      // other holders of MedicineStore.LOCK. A concurrent writer therefore cannot change states
      // between the read and the save.
      synchronized (MedicineStore.LOCK) {
        MedicineSnapshot before = store.snapshot();
        result = MedicineAlertRun.run(before);
        store.saveStates(result.states());
        // Saving today as the low-check day makes lowDue false on later passes today, because
        // MedicineAlertRun compares today with the stored low day.
        if (result.lowDue()) store.saveLowDay(before.today());
        // Posting runs outside the lock.
        snapshot = before.with(result.states());
      }
      for (MedicineAlertRun.Ring ring : result.rings()) {
        MedicineNotifier.ring(app, snapshot, ring);
      }
      if (result.lowDue()) MedicineNotices.low(app, snapshot);
      MedicineScheduler.set(app, result.next());
    } catch (RuntimeException ex) {
      // On any RuntimeException from the pass or posting, the computed next wake is not set and a
      // retry is scheduled instead.
      MedicineScheduler.retry(app);
    }
    // Redraw reminders after every alert, even when it failed.
    MedicineReminders.redraw(app);
  }

  private static void quiet(Context app, String day, String time) {
    MedicineStore store = new MedicineStore(app);
    // Missing extras or an unconfigured store leave the notification untouched.
    if (day == null || time == null || !store.configured()) return;
    MedicineNotifier.update(app, store.snapshot(), day, time, true);
  }

  private static void syncBriefly(Context app) {
    // The flag is shared between this waiting thread and the sync task, which may still be running
    // after the wait ends.
    AtomicBoolean timedOut = new AtomicBoolean();
    // Refresh reminders if the sync succeeds only after the wait gave up.
    Future<?> sync =
        SYNC.submit(
            () -> {
              MedicineSync.Outcome outcome =
                  MedicineSync.run(app, SYNC_TIMEOUT_MS, SYNC_TIMEOUT_MS, true);
              // The refresh happens only when the waiter had already given up. If the sync
              // finished in time, the alert that follows reads the synced store itself.
              if (timedOut.get() && outcome == MedicineSync.Outcome.OK) {
                MedicineReminders.refresh(app);
              }
            });
    try {
      sync.get(SYNC_WAIT_MS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ex) {
      // The sync keeps running on SYNC, and the alert continues from the stored snapshot.
      timedOut.set(true);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag, which was cleared when get threw.
      Thread.currentThread().interrupt();
    } catch (Exception ignored) {
      // The alert goes on without the sync.
    }
  }
}
