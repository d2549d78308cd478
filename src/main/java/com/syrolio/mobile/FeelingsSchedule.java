/*
 * Arms alarms that deliver the fire broadcast to FeelingsReceiver for each reminder. replace()
 * cancels the alarms of the previous list, drops delivered marks for ids no longer upcoming, and
 * arms each upcoming reminder that is neither delivered nor from an earlier day. at() uses an
 * exact alarm when allowed and otherwise an inexact one.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.ZoneId;
import java.util.List;

final class FeelingsSchedule {
  static final String FIRE = "com.syrolio.mobile.feelings.FIRE";

  private FeelingsSchedule() {}

  static PendingIntent timer(Context context, String id) {
    // Every alarm shares request code 0; the data URI carrying the id keeps each reminder's
    // PendingIntent distinct, so cancelling one id leaves the others armed.
    return PendingIntent.getBroadcast(context, 0,
      new Intent(context, FeelingsReceiver.class).setAction(FIRE)
        .setData(Uri.parse("syrolio-feelings://alarm/" + Uri.encode(id))).putExtra("id", id),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void replace(Context context, List<FeelingsPlan.Reminder> previous,
    List<FeelingsPlan.Reminder> upcoming, FeelingsStore store) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (alarms == null) return;
    for (FeelingsPlan.Reminder old : previous) {
      alarms.cancel(timer(context, old.id()));
    }
    SharedPreferences.Editor editor = store.device.prefs.edit();
    // Marks for ids still upcoming are kept, so a reminder sent again with the same at time is not
    // shown twice.
    for (String key : store.device.prefs.getAll().keySet()) {
      if (key.startsWith("delivered:") && upcoming.stream().noneMatch(value ->
        key.equals("delivered:" + value.id()))) {
        editor.remove(key);
      }
    }
    editor.commit();
    // With reminders off, old alarms are still cancelled and stale marks removed, but no new alarm
    // is armed.
    if (!store.reminders()) return;
    long now = System.currentTimeMillis();
    for (FeelingsPlan.Reminder reminder : upcoming) {
      // Past reminders from an earlier day are skipped, while one that is past but still from
      // today is armed.
      if (store.device.prefs.getLong("delivered:" + reminder.id(), -1L) == reminder.at()
        || reminder.at() < now && !FeelingsPlan.due(reminder, now, ZoneId.systemDefault())) {
        continue;
      }
      // A reminder due at 09:00, seen at 09:30, is set for 09:30 plus one second.
      at(context, reminder.id(), Math.max(reminder.at(), now + 1_000L));
    }
  }

  static void at(Context context, String id, long due) {
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    if (alarms == null) return;
    try {
      if (MedicineScheduler.exact(alarms)) {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, timer(context, id));
      } else {
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, timer(context, id));
      }
    } catch (SecurityException ignored) {
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, timer(context, id));
    }
  }
}
