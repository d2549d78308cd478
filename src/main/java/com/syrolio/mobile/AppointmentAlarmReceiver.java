/*
 * Runs when an appointment alarm fires, holding AppointmentStore.LOCK. It asks AppointmentSchedule
 * for the next batch from the snapshot and the already-fired set, shows it only if it is due, and
 * marks its reminders fired. After the lock it refreshes reminders and requests a sync.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;

public final class AppointmentAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        MedicineTasks.run(this, () -> {
            synchronized (AppointmentStore.LOCK) {
                if (!AppointmentStore.credentials(app).configured()) return;
                AppointmentStore store = new AppointmentStore(app);
                long now = System.currentTimeMillis();
                AppointmentSchedule.Batch batch = AppointmentSchedule.next(
                    store.snapshot(), store.fired(), now, ZoneId.systemDefault());
                // A null batch or one still in the future shows nothing.
                if (batch != null && batch.at() <= now) {
                    AppointmentNotifier.show(app, batch);
                    store.markFired(batch.reminders());
                }
            }
            AppointmentReminders.refresh(app);
            AppointmentSyncWorker.syncNow(app);
        });
    }
}
