/*
 * Keeps one AlarmManager timer per planned nudge. replace cancels the alarms of the stored plan,
 * saves the new plan, then schedules each enabled nudge not yet delivered for its time. at sets a
 * wake-up alarm, exact when allowed, and cancel removes it through the matching PendingIntent.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

final class HealthNudgeSchedule {
    private HealthNudgeSchedule() {
    }

    static void replace(Context context, HealthNudgeStore store, List<HealthNudge> plan) {
        for (HealthNudge old : store.plan()) cancel(context, old.id());
        store.plan(plan);
        long now = System.currentTimeMillis();
        for (HealthNudge nudge : plan) {
            if (!store.enabled(nudge) || store.delivered(nudge)) continue;
            // A stored review time that is still in the future overrides the nudge's own time.
            long review = store.prefs.getLong("review:" + nudge.id(), 0);
            if (review > now) at(context, nudge.id(), nudge.at(), review);
            // Nudges missed by more than five minutes are dropped, except stock counts
            else if (nudge.kind().equals("stock_count") || nudge.at() >= now - 5 * 60_000)
                at(context, nudge.id(), nudge.at(), Math.max(now + 1000, nudge.at()));
        }
    }

    /**
     * at is the occurrence time carried in the intent, and when is the alarm trigger time.
     */
    static void at(Context context, String id, long at, long when) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        PendingIntent intent = HealthNudgeIntents.timer(context, id, at);
        try {
            if (MedicineScheduler.exact(alarms)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, intent);
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, intent);
        } catch (SecurityException permission) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, intent);
        }
    }

    static void cancel(Context context, String id) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Passing 0 for at still matches, because extras are not compared.
        if (alarms != null) alarms.cancel(HealthNudgeIntents.timer(context, id, 0));
    }
}
