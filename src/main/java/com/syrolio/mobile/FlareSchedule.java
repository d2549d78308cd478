/*
 * Builds the broadcast PendingIntents that drive FlareReceiver, and sets, cancels and rebuilds
 * alarms for flare alerts and for the widget midnight refresh. intent gives each action, id and
 * remedy its own data URI, so distinct alerts and widget buttons get distinct PendingIntents. at
 * and cancel rebuild that same intent to find the alarm again. replace installs a new plan: it
 * cancels the old alarms, prunes state for dropped alerts, updates shown notifications and sets
 * each alert's alarm again.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.LocalDate;
import java.time.ZoneId;

final class FlareSchedule {
  static PendingIntent intent(
      Context context, String id, String action, String token, String remedy) {
    return PendingIntent.getBroadcast(
        context,
        0,
        new Intent(context, FlareReceiver.class)
            .setAction(action)
            .setData(Uri.parse(
                "syrolio-flare://"
                    + action
                    + "/"
                    + Uri.encode(id)
                    + "/"
                    + Uri.encode(remedy == null ? "" : remedy)))
            .putExtra("id", id)
            .putExtra("token", token)
            .putExtra("remedy", remedy),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void at(Context context, String id, long millis) {
    var alarms = context.getSystemService(AlarmManager.class);
    if (alarms == null) return;
    // The id widget-midnight is reserved and maps to the midnight action; every other id maps to
    // fire.
    var pending = intent(
        context, id, id.equals("widget-midnight") ? "midnight" : "fire", null, null);
    try {
      // Exact alarms are used only when MedicineScheduler.exact allows them; a SecurityException
      // falls back to an inexact alarm at the same time.
      if (MedicineScheduler.exact(alarms)) {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending);
      } else {
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending);
      }
    } catch (SecurityException error) {
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending);
    }
  }

  static void cancel(Context context, String id) {
    var alarms = context.getSystemService(AlarmManager.class);
    if (alarms != null) {
      // This must build the same action and data URI as at, or AlarmManager would not match the
      // alarm.
      alarms.cancel(intent(
          context, id, id.equals("widget-midnight") ? "midnight" : "fire", null, null));
    }
  }

  static void replace(Context context, FlareStore store, FlarePlan plan) {
    // Alarms are cancelled from the old plan before it is overwritten, since its ids are not known
    // afterwards.
    for (var alert : store.plan().alerts()) cancel(context, alert.id());
    store.plan(plan);
    var editor = store.health.prefs.edit();
    // Delivery and repeat records for ids missing from the new plan are removed in one batch.
    for (var key : store.health.prefs.getAll().keySet()) {
      var prefix = key.startsWith("flare-delivered:") ? "flare-delivered:"
          : (key.startsWith("flare-repeat:") ? "flare-repeat:" : null);
      if (prefix == null) continue;
      var id = key.substring(prefix.length());
      if (plan.alerts().stream().noneMatch(alert -> alert.id().equals(id))) {
        editor.remove(key);
      }
    }
    editor.commit();
    var now = System.currentTimeMillis();
    for (var key : store.health.prefs.getAll().keySet()) {
      if (!key.startsWith("flare-shown:")) continue;
      var id = key.substring("flare-shown:".length());
      var alert = plan.alerts().stream()
          .filter(item -> item.id().equals(id))
          .findFirst()
          .orElse(null);
      // A shown alert missing from the plan loses its notification and saved copy. One still in
      // the plan gets its copy updated and, if its notification is showing, is shown again.
      if (alert == null) {
        FlareNotifier.cancel(context, id);
        store.health.prefs.edit().remove(key).commit();
      } else {
        store.show(alert);
        if (FlareNotifier.showing(context, id)) FlareNotifier.show(context, alert, null, true);
      }
    }
    for (var alert : plan.alerts()) {
      var delivered = store.health.prefs.getLong("flare-delivered:" + alert.id(), -1) == alert.at();
      var repeat = store.health.prefs.getLong("flare-repeat:" + alert.id(), 0);
      // An already delivered alert is skipped unless it repeats, is unchecked and has a stored
      // repeat time.
      if (delivered && (!alert.again() || alert.check() || repeat == 0)) continue;
      // A delivered alert resumes at its repeat time, any other at its own time, and neither is
      // set sooner than one second from now.
      var due = Math.max(now + 1000, delivered ? repeat : alert.at());
      var actual = FlarePlan.allowed(alert, due, ZoneId.systemDefault());
      if (actual != null) at(context, alert.id(), actual);
    }
    FlareWidgetProvider.refresh(context);
    midnight(context);
  }

  static void midnight(Context context) {
    // The midnight alarm is set only while at least one flare widget exists, and it targets the
    // next local midnight.
    if (AppWidgetManager.getInstance(context).getAppWidgetIds(
        new ComponentName(context, FlareWidgetProvider.class)).length == 0) return;
    at(context, "widget-midnight", LocalDate.now()
        .plusDays(1)
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli());
  }

  /**
   * Cancels the alarms for the stored plan and for the midnight refresh, clears notifications,
   * deletes the plan, then redraws widgets.
   */
  static void clear(Context context) {
    var store = new FlareStore(context);
    for (var alert : store.plan().alerts()) cancel(context, alert.id());
    cancel(context, "widget-midnight");
    FlareNotifier.clear(context);
    store.health.prefs.edit().remove("flare-plan").commit();
    FlareWidgetProvider.refresh(context);
  }
}
