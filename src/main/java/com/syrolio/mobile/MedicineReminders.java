/*
 * Keeps sync work, alarm timers, notifications and widgets in line with the stored plan. start
 * runs only for a configured store; it schedules sync, rebuilds everything from what is stored,
 * and then asks for an immediate sync. refresh reschedules timers and then redraws. stop tears
 * everything down and clears storage under MedicineStore.LOCK, then refreshes so the scheduler
 * sees an unconfigured store.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.content.Intent;

/** Starts, refreshes and stops the Android reminder services as one unit. */
final class MedicineReminders {
    private MedicineReminders() {}

    /** Starts sync and reminders for a configured device. */
    static void start(Context context) {
        if (!new MedicineStore(context).configured()) return;
        MedicineSyncWorker.schedule(context);
        // Timers and UI are built from the stored plan before the sync request is made.
        refresh(context);
        MedicineSyncWorker.syncNow(context);
    }

    /** Rebuilds timers and visible UI from the stored plan and shown set. */
    static void refresh(Context context) {
        MedicineScheduler.reschedule(context);
        redraw(context);
    }

    /** Rebuilds visible UI without disturbing a scheduled alert. */
    static void redraw(Context context) {
        final var store = new MedicineStore(context);
        // Notifications are rebuilt only when configured. Widgets and the change broadcast always
        // run, so they also update after stop. setPackage keeps the broadcast inside this app.
        if (store.configured()) MedicineNotifier.updateAll(context, store.snapshot());
        MedicineWidgets.refresh(context);
        context.sendBroadcast(new Intent(MedicineIntents.CHANGED)
                .setPackage(context.getPackageName()));
    }

    /** Stops every reminder, forgets local device data and keeps the given error, if any. */
    static void stop(Context context, String error) {
        MedicineSyncWorker.cancel(context);
        MedicineScheduler.cancel(context);
        MedicineNotifier.cancelAll(context);
        context.getSharedPreferences("medicine-nudge-actions", Context.MODE_PRIVATE)
                .edit().clear().commit();
        synchronized (MedicineStore.LOCK) {
            final var store = new MedicineStore(context);
            // If clear throws, the preferences are wiped directly so no device data remains.
            try {
                store.clear();
            } catch (Exception failed) {
                store.prefs.edit().clear().commit();
            }
            // The error is written after clearing so that it survives the wipe.
            if (error != null) store.prefs.edit().putString("lastError", error).commit();
        }
        refresh(context);
    }
}
