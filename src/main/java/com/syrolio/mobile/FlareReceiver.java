/*
 * Handles flare alarm and button broadcasts on one shared background thread, and goAsync keeps the
 * receiver alive until that work ends. An alarm firing fetches the alert from the server, then
 * shows it, moves it to its next allowed time, or drops it. Delivery times and repeat times are
 * kept in shared preferences. A button press is saved as a pending answer before it is uploaded,
 * so flush can send it again later. All of this work runs under HealthNudges.LOCK, so it never
 * overlaps other code that takes that lock.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FlareReceiver extends BroadcastReceiver {
  /**
   * A single-thread executor handles broadcasts one at a time, in the order they arrive; being
   * static, it is shared by every receiver instance.
   */
  private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync keeps the broadcast alive after onReceive returns; the finally block calls finish on
    // every path, including the early returns.
    var pending = goAsync();
    QUEUE.execute(() -> {
      try {
        synchronized (HealthNudges.LOCK) {
          var store = new FlareStore(context);
          // Nothing happens until the health device is configured.
          if (!store.health.device.configured()) return;
          var id = intent.getStringExtra("id");
          var action = intent.getAction();
          if (id == null || action == null) return;
          // midnight comes from the alarm that FlareSchedule.midnight sets: it redraws widgets so
          // date-based rows roll over and sets the alarm for the next midnight. Any action other
          // than midnight or fire, such as a widget row's done, is handled as an answer.
          if (action.equals("midnight")) {
            FlareWidgetProvider.refresh(context);
            FlareSchedule.midnight(context);
            HealthNudgeWorker.now(context);
          } else if (action.equals("fire")) fire(context, store, id);
          else answer(
                  context,
                  store,
                  id,
                  intent.getStringExtra("token"),
                  action,
                  intent.getStringExtra("remedy"));
        }
      } finally { pending.finish(); }
    });
  }

  /**
   * Resolves the alert for id from the server, then shows it now, reschedules it, or drops it.
   */
  static void fire(Context context, FlareStore store, String id) {
  try {
    var source = HealthNudgeHttp.request(
            store.health, "resolve?id=" + URLEncoder.encode(id, "UTF-8"), null);
    // A JSON null response means the server no longer has this alert, so any notification still
    // shown for it is removed.
    if (source == JSONObject.NULL) {
      FlareNotifier.cancel(context, id);
      return;
    }
    // Any other response that is not an object reaches the generic catch below and is retried in a
    // minute.
    if (!(source instanceof JSONObject object)) throw new IllegalArgumentException();
    var alert = FlarePlan.alert(object);
    var now = System.currentTimeMillis();
    var delivered = store.health.prefs.getLong("flare-delivered:" + id, -1);
    // flare-delivered holds the at time last shown for this id. If it matches, the alert was
    // already shown, and only a repeatable, unchecked alert goes on.
    if (delivered == alert.at() && (alert.check() || !alert.again())) return;
    // Starts from the later of now and the scheduled time, so an overdue alarm is evaluated at
    // now; a null result leaves nothing scheduled.
    var actualAt = FlarePlan.allowed(alert, Math.max(now, alert.at()), ZoneId.systemDefault());
    if (actualAt == null) return;
    // A one-second margin treats near times as due now instead of setting an alarm that would fire
    // at once. Example: now 10:00:00.000 with an allowed time of 10:00:00.800 shows now, while
    // 10:00:02 is scheduled.
    if (actualAt > now + 1000) {
      FlareSchedule.at(context, id, actualAt);
      return;
    }
    // The shown copy is saved before the notification goes up, so answer and upload can find this
    // alert by id.
    store.show(alert);
    store.health.prefs.edit().putLong("flare-delivered:" + id, alert.at()).commit();
    FlareNotifier.show(context, alert, null, false);
    // An unchecked repeatable alert is rescheduled one hour from now, shifted to an allowed time.
    // The time is stored so FlareSchedule.replace can restore it.
    if (alert.again() && !alert.check()) {
      var nextRepeatAt = FlarePlan.allowed(
              alert, now + 60L * 60 * 1000, ZoneId.systemDefault());
      if (nextRepeatAt == null) return;
      store.health.prefs.edit().putLong("flare-repeat:" + id, nextRepeatAt).commit();
      FlareSchedule.at(context, id, nextRepeatAt);
    }
  } catch (HealthNudgeHttp.Failure error) {
    // 401 stops health nudges, 404 removes the notification, and any other HTTP failure retries in
    // 60 seconds.
    if (error.code == 401) HealthNudges.stop(context);
    else if (error.code == 404) FlareNotifier.cancel(context, id);
    else FlareSchedule.at(context, id, System.currentTimeMillis() + 60 * 1000);
  } catch (Exception error) {
    FlareSchedule.at(context, id, System.currentTimeMillis() + 60 * 1000);
  }
}

  /**
   * Records a press on alert id and uploads it; a press whose token differs from the stored
   * alert's token is dropped without any request.
   */
  static void answer(
      Context context,
      FlareStore store,
      String id,
      String token,
      String action,
      String remedy) {
    var alert = store.shown(id);
    // A widget-row press carries a remedy, so the alert is found among the widget rows instead of
    // the shown copy. A row must match id, token and remedy and not be done; the last match wins.
    if (remedy != null) {
      alert = null;
      var widgets = store.plan().widgets();
      for (var i = 0; i < widgets.length(); i++) {
        for (var item : FlareWidgetModel.rows(widgets.optJSONObject(i))) {
          if (item.alert() == null || !item.alert().id().equals(id)
              || !item.alert().token().equals(token)
              || !item.remedy().equals(remedy)
              || item.done()) continue;
          alert = item.alert();
        }
      }
    }
    if (alert == null || !alert.token().equals(token)) return;
    try {
      var key = "flare-pending:" + id;
      var pending = MedicineJson.object(store.health.prefs.getString(key, null));
      // A stored pending answer with the same token, action and remedy is reused along with its
      // event id, so a repeated press resends the same event.
      if (!HealthNudgeRequest.matches(pending, token, action, remedy)) {
        pending =
            HealthNudgeRequest.create(UUID.randomUUID().toString(), id, token, action, remedy)
                .put("pressed_at", Instant.now().toString());
        // commit's result is checked so that upload runs only once the pending answer is persisted
        // for a later flush.
        if (!store.health.prefs.edit().putString(key, pending.toString()).commit()) {
          throw new IllegalStateException();
        }
      }
      upload(context, store, key, pending);
      HealthNudgeWorker.now(context);
      MedicineSyncWorker.syncNow(context);
    } catch (Exception error) {
      // Any failure, including a 401 rethrown by upload, shows the alert again with an error text;
      // the pending answer stays stored.
      FlareNotifier.show(
          context, alert, "Could not save. Check your connection and try again.", true);
      HealthNudgeWorker.now(context);
    }
  }

  static void upload(
      Context context, FlareStore store, String key, JSONObject event) throws Exception {
    var id = event.getString("id");
    try {
      HealthNudgeHttp.request(store.health, "answer", event);
    } catch (HealthNudgeHttp.Failure error) {
      if (error.code == 401) {
        HealthNudges.stop(context);
        throw error;
      } else if (error.code == 404 || error.code == 409) {
        store.health.prefs.edit().remove(key).commit();
        var alert = store.shown(id);
        if (alert != null) {
          FlareNotifier.show(
              context, alert, "Not saved. This record changed. Open it to check.", true);
        }
      } else throw error;
      // This return skips the cleanup below, so the shown copy, repeat time and alarm are kept
      // after a rejected answer.
      return;
    }
    // After a successful upload, the pending entry, shown copy and repeat time are removed in one
    // commit, then the alarm and notification are cancelled, so no repeat fires.
    store
        .health
        .prefs
        .edit()
        .remove(key)
        .remove("flare-shown:" + id)
        .remove("flare-repeat:" + id)
        .commit();
    FlareSchedule.cancel(context, id);
    FlareNotifier.cancel(context, id);
  }

  /**
   * Uploads every stored pending answer; the first failure that upload rethrows ends the loop and
   * reaches the caller.
   */
  static void flush(Context context, FlareStore store) throws Exception {
    for (var key : store.health.prefs.getAll().keySet()) {
      if (!key.startsWith("flare-pending:")) continue;
      var event = MedicineJson.object(store.health.prefs.getString(key, null));
      if (event != null) upload(context, store, key, event);
    }
  }
}
