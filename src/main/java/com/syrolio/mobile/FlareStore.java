/*
 * Keeps the flare plan as JSON under flare-plan, and a copy of each shown alert under
 * flare-shown:<id>, in the HealthNudgeStore preferences.
 */
package com.syrolio.mobile;

import android.content.Context;

import org.json.JSONObject;

final class FlareStore {
  final HealthNudgeStore health;

  FlareStore(Context context) {
    health = new HealthNudgeStore(context);
  }

  /**
   * A plan that fails to parse falls back to parsing an empty object.
   */
  FlarePlan plan() {
    try {
      return FlarePlan.parse(new JSONObject(health.prefs.getString("flare-plan", "{}")));
    } catch (Exception ignored) {
      return FlarePlan.parse(new JSONObject());
    }
  }

  void plan(FlarePlan plan) {
    health.prefs.edit().putString("flare-plan", plan.source().toString()).commit();
  }

  /**
   * Returns null when the stored copy is missing or cannot be parsed.
   */
  FlarePlan.Alert shown(String id) {
    try {
      return FlarePlan.alert(
          new JSONObject(health.prefs.getString("flare-shown:" + id, "")));
    } catch (Exception ignored) {
      return null;
    }
  }

  void show(FlarePlan.Alert alert) {
    health.prefs.edit()
        .putString("flare-shown:" + alert.id(), alert.source().toString())
        .commit();
  }
}
