/*
 * Keeps a single wake-up alarm, set for the next local midnight, that broadcasts ACTION to
 * FeelingsReceiver while either Feelings widget is placed.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;

final class FeelingsMidnight {
    static final String ACTION = "com.syrolio.mobile.feelings.MIDNIGHT";

    private FeelingsMidnight() {
    }

    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        // The same request code, receiver and action give the same PendingIntent on every call.
        // That lets cancel remove an earlier alarm before a new one is set.
        PendingIntent pending = PendingIntent.getBroadcast(
            context, 0,
            new Intent(context, FeelingsReceiver.class).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Cancelling first means that removing the last widget leaves no alarm behind.
        alarms.cancel(pending);
        if (!(FeelingsWidgetProvider.exists(context)
            || FeelingsLatestWidgetProvider.exists(context))) return;
        long midnight = FeelingsLatest.midnight(
            System.currentTimeMillis(), ZoneId.systemDefault()
        );
        try {
            if (MedicineScheduler.exact(alarms)) {
                alarms.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, midnight, pending
                );
            } else {
                alarms.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, midnight, pending
                );
            }
        } catch (SecurityException ignored) {
            // If setting an exact alarm throws a SecurityException, an inexact alarm for the same
            // time is set instead.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnight, pending);
        }
    }
}
