/*
 * Drives the reminder lifecycle. start brings up the periodic worker, the alarm, notifications and
 * the widget, but only for configured credentials. refresh recomputes the alarm, notifications and
 * widget from stored state, and stop tears everything down and wipes both stores.
 */
package com.syrolio.mobile;

import android.content.Context;

final class AppointmentReminders {
  private AppointmentReminders() {
  }

  static void start(Context context) {
    if (!AppointmentStore.credentials(context).configured()) return;
    AppointmentSyncWorker.schedule(context);
    refresh(context);
    // The stored plan is applied through refresh before the immediate sync, so alarms exist even
    // if that sync fails.
    AppointmentSyncWorker.syncNow(context);
  }

  static void refresh(Context context) {
    AppointmentScheduler.reschedule(context);
    AppointmentNotifier.prune(context);
    AppointmentWidgetProvider.refresh(context);
  }

  static void stop(Context context, String message) {
    synchronized (AppointmentStore.LOCK) {
      AppointmentSyncWorker.cancel(context);
      AppointmentScheduler.cancel(context);
      AppointmentNotifier.cancelAll(context);
      MedicineStore credentials = AppointmentStore.credentials(context);
      try {
        // If clearing the credentials throws, their preferences are wiped directly so nothing
        // stale is left.
        credentials.clear();
      } catch (Exception error) {
        credentials.prefs.edit().clear().commit();
      }
      // The message is written after the wipe so that it survives it; status later reports it as
      // lastError.
      if (message != null) credentials.prefs.edit().putString("lastError", message).commit();
      new AppointmentStore(context).clear();
    }
    // The widget refresh runs after the lock is released.
    AppointmentWidgetProvider.refresh(context);
  }
}
