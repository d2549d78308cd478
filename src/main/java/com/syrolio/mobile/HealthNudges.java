/*
 * Coordinates health and flare nudges, with the shared LOCK monitor serialising sync, start and
 * stop against the plugin's own locked work. sync flushes pending flare data, fetches the server
 * "plan", and replaces both schedules. It then reconciles the "shown:" preference markers with the
 * new plan and notifies about new episode nudges. start restores the stored flare schedule and
 * enqueues the worker. stop cancels schedules, notifications and work, then clears the device
 * setup.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

final class HealthNudges {
  /**
   * Java monitors are reentrant, so callers that already hold LOCK, such as the plugin's configure
   * and reviewIn, can call sync, start and stop.
   */
  static final Object LOCK = new Object();

  private HealthNudges() {}

  static boolean sync(Context context) {
    synchronized (LOCK) {
    HealthNudgeStore store = new HealthNudgeStore(context);
    // Nothing to sync counts as success, so the worker does not retry.
    if (!store.device.configured()) return true;
    try {
      FlareReceiver.flush(context, new FlareStore(context));
      Object response = HealthNudgeHttp.request(store, "plan", null);
      // A reply that is not a JSON object ends up in the generic catch and is recorded as
      // "network".
      if (!(response instanceof JSONObject state)) throw new IllegalArgumentException();
      List<HealthNudge> plan = HealthNudge.plan(state);
      FlarePlan flarePlan = FlarePlan.parse(state);
      HealthNudgeSchedule.replace(context, store, plan);
      FlareSchedule.replace(context, new FlareStore(context), flarePlan);
      // Markers look like "shown:<id>", and substring(6) strips the six-character prefix, so
      // "shown:water:3" gives "water:3". Stock nudges are left untouched.
      for (String key : store.prefs.getAll().keySet()) {
        if (!key.startsWith("shown:")) continue;
        String id = key.substring(6);
        if (id.startsWith("stock:")) continue;
        HealthNudge nudge = plan.stream().filter(candidate -> candidate.id().equals(id))
          .findFirst().orElse(null);
        // If a nudge has left the plan or its kind is now disabled, its notification is cancelled
        // and its marker dropped.
        if (nudge == null || !store.enabled(nudge)) {
          HealthNudgeNotifier.cancel(context, id);
          store.prefs.edit().remove(key).commit();
          continue;
        }
        // For a visible non-remedy notification, "question:<id>" names another plan entry. If that
        // entry is empty or gone, the marker is removed and the nudge is posted again with null in
        // place of it.
        if (!id.startsWith("remedy:") && HealthNudgeNotifier.isShowing(context, id)) {
          String question = store.prefs.getString("question:" + id, "");
          if (question.isEmpty() || plan.stream().noneMatch(candidate ->
            candidate.id().equals(question))) {
            store.prefs.edit().remove("question:" + id).commit();
            store.show(nudge);
            HealthNudgeNotifier.show(context, nudge, null, true);
          }
        }
      }
      // Each episode nudge notifies only once, because "known:<id>" is kept until preferences
      // removes it.
      for (HealthNudge nudge : plan) {
        if (!nudge.kind().equals("episode") || !store.enabled(nudge) ||
          store.prefs.getBoolean("known:" + nudge.id(), false)) continue;
        store.prefs.edit().putBoolean("known:" + nudge.id(), true).commit();
        store.show(nudge);
        HealthNudgeNotifier.show(context, nudge, null, true);
      }
      store.prefs.edit().remove("error").commit();
      return true;
    } catch (HealthNudgeHttp.Failure failure) {
      // A 401 stops everything and clears the device setup. Any other code is stored as, for
      // example, "http-500". Both paths fall through to return false.
      if (failure.code == 401) stop(context);
      else store.prefs.edit().putString("error", "http-" + failure.code).commit();
    } catch (Exception ignored) {
      store.prefs.edit().putString("error", "network").commit();
    }
    return false;
    }
  }

  static void start(Context context) {
    // Checked before taking the lock, so an unconfigured app never touches the schedules.
    if (!new HealthNudgeStore(context).device.configured()) return;
    synchronized (LOCK) {
      FlareStore store = new FlareStore(context);
      FlareSchedule.replace(context, store, store.plan());
    }
    HealthNudgeWorker.start(context);
  }

  static void stop(Context context) {
    synchronized (LOCK) {
      HealthNudgeStore store = new HealthNudgeStore(context);
      for (HealthNudge nudge : store.plan()) HealthNudgeSchedule.cancel(context, nudge.id());
      for (String key : store.prefs.getAll().keySet()) {
        if (key.startsWith("shown:")) HealthNudgeNotifier.cancel(context, key.substring(6));
      }
      HealthNudgeWorker.stop(context);
      FlareSchedule.clear(context);
      // If clearing the device setup throws, every stored preference is wiped instead.
      try { store.device.clear(); } catch (Exception ignored) { store.prefs.edit().clear().commit(); }
    }
  }
}
