/*
 * Handles three broadcasts: dismiss cancels a notification, midnight refreshes the widget and runs
 * the worker if the device is configured, and fire asks the server to resolve a reminder and then
 * shows or cancels its notification. Fire work runs on a background thread, and goAsync keeps the
 * broadcast open until the finally block ends it. A "delivered:<id>" preference holds the at time
 * of the occurrence already handled, so the same occurrence is not notified twice.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FeelingsReceiver extends BroadcastReceiver {
  static final String DISMISS = "com.syrolio.mobile.feelings.DISMISS";
  private static final ExecutorService ALARMS = Executors.newCachedThreadPool();

  @Override
  public void onReceive(Context context, Intent event) {
    Context app = context.getApplicationContext();
    if (DISMISS.equals(event.getAction())) {
      FeelingsNotifier.cancel(app, event.getStringExtra("id"));
    } else if (FeelingsMidnight.ACTION.equals(event.getAction())) {
      FeelingsWidgetProvider.refresh(app);
      if (new FeelingsStore(app).device.configured()) FeelingsWorker.now(app);
    } else if (FeelingsSchedule.FIRE.equals(event.getAction())) {
      // goAsync keeps the receiver alive after onReceive returns; pending.finish() in the finally
      // block ends it even when fire throws.
      PendingResult pending = goAsync();
      ALARMS.execute(() -> {
        try { fire(app, event.getStringExtra("id")); } finally { pending.finish(); }
      });
    }
  }

  private static void fire(Context context, String id) {
    if (id == null) return;
    FeelingsStore store = new FeelingsStore(context);
    FeelingsPlan.Reminder reminder = null;
    FeelingsHttp.Connection connection = null;
    try {
      synchronized (FeelingsStore.LOCK) {
        // Checks run in this order: configured, reminders enabled, reminder present in the stored
        // plan, due today, and not yet delivered for this at time.
        reminder = store.state().reminders().stream().filter(value -> value.id().equals(id))
          .findFirst().orElse(null);
        if (!store.device.configured() || !store.reminders() || reminder == null
          || !FeelingsPlan.due(reminder, System.currentTimeMillis(), ZoneId.systemDefault())
          || store.device.prefs.getLong("delivered:" + id, -1L) == reminder.at()) return;
        // The connection is taken inside the lock, while the request below runs outside it, so the
        // network wait does not hold up other users of the lock.
        connection = FeelingsHttp.connection(store);
      }
      Object value = FeelingsHttp.request(connection,
        "/device/feelings/resolve?id=" + URLEncoder.encode(id, "UTF-8"), null);
      // A JSON null from the server means the reminder no longer applies, and any notification
      // shown for it is cancelled.
      FeelingsPlan.Reminder latest = value == JSONObject.NULL ? null
        : FeelingsPlan.Reminder.parse((JSONObject) value);
      synchronized (FeelingsStore.LOCK) {
        // The state may have changed during the request, so the phone, the reminders setting and
        // the delivered mark are checked again before anything is shown.
        if (!FeelingsPhone.same(store, connection) || !store.reminders()
          || store.device.prefs.getLong("delivered:" + id, -1L) == reminder.at()) return;
        // The mark stores the stored reminder's at time, which is the value the earlier checks
        // compare against.
        store.device.prefs.edit().putLong("delivered:" + id, reminder.at()).commit();
        if (latest == null) FeelingsNotifier.cancel(context, id);
        else FeelingsNotifier.show(context, latest);
      }
    } catch (FeelingsHttp.Failure failure) {
      failed(context, store, connection, id, failure.code);
    } catch (Exception ignored) {
      // Failures other than HTTP errors pass code 0, which leads to a retry.
      failed(context, store, connection, id, 0);
    }
  }

  private static void failed(Context context, FeelingsStore store,
    FeelingsHttp.Connection connection, String id, int code) {
    synchronized (FeelingsStore.LOCK) {
      // Nothing is retried when no connection was ever taken, the phone has changed, or reminders
      // are off.
      if (connection == null || !FeelingsPhone.same(store, connection) || !store.reminders()) {
        return;
      }
      // A rejected device stops; other failures retry in a minute.
      if (code == 401) {
        FeelingsPhone.stop(context);
      } else {
        FeelingsSchedule.at(context, id, System.currentTimeMillis() + 60_000L);
      }
    }
  }
}
