/*
 * Persists nudge state in SharedPreferences, alongside a MedicineStore that supplies the device
 * key and server. The medicine flag picks which preference file and MedicineStore are used. Keys
 * here are "nudges" for the plan, "shown:<id>" for the last shown copy, "delivered:<id>" for the
 * delivered time, and kind names as on/off toggles. The receiver and scheduler also use "review:",
 * "pending:" and "question:episode:" keys in the same file.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

final class HealthNudgeStore {
    final MedicineStore device;
    final SharedPreferences prefs;
    final boolean medicine;

    HealthNudgeStore(Context context) {
        this(context, false);
    }

    HealthNudgeStore(Context context, boolean medicineApp) {
        medicine = medicineApp;
        device = medicineApp ? new MedicineStore(context)
                : new MedicineStore(context, "health-nudges", "syrolio-health-nudges");
        prefs = context.getSharedPreferences(medicineApp ? "medicine-nudge-actions" : "health-nudges",
                Context.MODE_PRIVATE);
    }

    /**
     * An unreadable plan yields an empty list, so callers see no planned nudges instead of an
     * error.
     */
    List<HealthNudge> plan() {
        try {
            return HealthNudge.plan(new JSONArray(prefs.getString("nudges", "[]")));
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    void plan(List<HealthNudge> nudges) {
        JSONArray value = new JSONArray();
        for (HealthNudge nudge : nudges) value.put(nudge.json());
        // commit writes synchronously, so replace has the new plan saved before it sets alarms.
        prefs.edit().putString("nudges", value.toString()).commit();
    }

    boolean enabled(HealthNudge nudge) {
        // Remedy and episode_daily nudges share the "episode" toggle, other kinds use their own
        // name, and every toggle defaults to on.
        return prefs.getBoolean(nudge.kind().equals("remedy") || nudge.kind().equals("episode_daily")
                ? "episode" : nudge.kind(), true);
    }

    HealthNudge shown(String id) {
        return HealthNudge.parse(MedicineJson.object(prefs.getString("shown:" + id, null)));
    }

    void show(HealthNudge nudge) {
        prefs.edit().putString("shown:" + nudge.id(), nudge.json().toString()).commit();
    }

    void delivered(String id, long at) {
        prefs.edit().putLong("delivered:" + id, at).commit();
    }

    boolean delivered(HealthNudge nudge) {
        // Only the exact occurrence time counts as delivered, so a nudge that moves to a new time
        // is scheduled again. The Long.MIN_VALUE default matches no realistic time.
        return prefs.getLong("delivered:" + nudge.id(), Long.MIN_VALUE) == nudge.at();
    }
}
