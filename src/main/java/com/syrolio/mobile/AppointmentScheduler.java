/*
 * Keeps at most one pending alarm for appointment reminders. Every call targets the same
 * PendingIntent for AppointmentAlarmReceiver. reschedule recomputes the next batch from
 * AppointmentStore and either sets that alarm or cancels it. cancel removes it unconditionally.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;

final class AppointmentScheduler {
  private AppointmentScheduler() {}

  /**
   * The fixed request code and identical intent give the same PendingIntent each time, so setting
   * it replaces any earlier alarm and cancel matches it.
   */
  static PendingIntent timer(Context context) {
    return PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, AppointmentAlarmReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void reschedule(Context context) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (alarms == null) return;
    synchronized (AppointmentStore.LOCK) {
      // Without credentials, and likewise when no batch remains, any pending alarm is cancelled.
      if (!AppointmentStore.credentials(context).configured()) {
        alarms.cancel(timer(context));
        return;
      }
      AppointmentStore store = new AppointmentStore(context);
      long now = System.currentTimeMillis();
      AppointmentSchedule.Batch batch = AppointmentSchedule.next(
          store.snapshot(), store.fired(), now, ZoneId.systemDefault());
      if (batch == null) {
        alarms.cancel(timer(context));
        return;
      }
      // A batch that is already due fires about one second from now, not at a past time.
      long trigger = Math.max(now + 1000, batch.at());
      try {
        // An exact alarm is used when exact alarms are allowed. Otherwise, or if setting one
        // throws SecurityException, an inexact alarm is set for the same time.
        if (MedicineScheduler.exact(alarms)) {
          alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, timer(context));
        } else {
          alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, timer(context));
        }
      } catch (SecurityException error) {
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, timer(context));
      }
    }
  }

  static void cancel(Context context) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (alarms != null) alarms.cancel(timer(context));
  }
}
