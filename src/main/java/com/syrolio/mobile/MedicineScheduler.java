/*
 * Turns MedicineAlertRun results and per-dose times into AlarmManager wake-ups. The next alert
 * always uses an ALERT timer built with null day and time. QUIET and EXPIRE timers are built per
 * dose from its day and time, so cancelling one dose's expiry leaves the others alone. at chooses
 * an alarm clock, an exact wake or an inexact wake, depending on what Android currently allows.
 */
package com.syrolio.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Keeps the wake-up needed for the next medicine alert. */
final class MedicineScheduler {
    private MedicineScheduler() {}

    /** Schedules the next alert from the stored plan, or cancels everything when not configured. */
    static void reschedule(Context context) {
        final var store = new MedicineStore(context);
        if (!store.configured()) {
            cancel(context);
            return;
        }
        final var snapshot = store.snapshot();
        // When an alert is already due, the wake is set one second after the snapshot's time, not
        // as an alarm clock, instead of using result.next().
        final var result = MedicineAlertRun.run(snapshot);
        set(context, result.dueNow()
                ? new MedicineAlertRun.Wake(
                snapshot.now() + 1000L, false) : result.next());
    }

    /** Schedules the alert wake, or cancels it when there is none. */
    static void set(Context context, MedicineAlertRun.Wake wake) {
        // A null wake cancels only the alert timer. Quiet and expiry timers stay as they are.
        if (wake == null) {
            cancelAlert(context);
            return;
        }
        final var pending = MedicineIntents.timer(context, MedicineIntents.ALERT, null, null);
        at(context, wake.at(), wake.alarmClock(), pending);
    }

    /** Schedules another alert run one minute from now. */
    static void retry(Context context) {
        set(context, new MedicineAlertRun.Wake(System.currentTimeMillis() + 60_000L, false));
    }

    /** Schedules the quiet wake for one dose as an alarm clock. */
    static void quietAt(Context context, String day, String time, long at) {
        // Quiet wakes always ask for the alarm-clock form, which at still downgrades when exact
        // timing is not allowed.
        at(context, at, true, MedicineIntents.timer(context, MedicineIntents.QUIET, day, time));
    }

    /** Schedules or updates a dose's ending time. */
    static void expireAt(Context context, String day, String time, long at) {
        at(context, at, false, MedicineIntents.timer(context, MedicineIntents.EXPIRE, day, time));
    }

    /** Cancels one dose's expiry without disturbing alerts or other doses. */
    static void cancelExpiry(Context context, String day, String time) {
        final var alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) {
            alarms.cancel(MedicineIntents.timer(context, MedicineIntents.EXPIRE, day, time));
        }
    }

    private static void cancelAlert(Context context) {
        final var alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        alarms.cancel(MedicineIntents.timer(context, MedicineIntents.ALERT, null, null));
    }

    /** Cancels the alert and the expiry of every stored dose. */
    static void cancel(Context context) {
        cancelAlert(context);
        // The dose list comes from a fresh store snapshot, so cancel must run while the plan is
        // still stored. stop calls it before clearing the store.
        for (final var dose : new MedicineStore(context).snapshot().plan().doses()) {
            cancelExpiry(context, dose.day(), dose.time());
        }
    }

    /** Reports whether Android 12+ granted exact timing to this app. */
    static boolean exact(AlarmManager alarms) {
        // Below Android 12 no permission is needed, so this always returns true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    /** Uses a showable alarm or a hard exact wake, and falls back when denied. */
    private static void at(Context context, long at, boolean clock, PendingIntent intent) {
        final var alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        try {
            // Without exact permission the wake is inexact but still allowed while idle. With
            // permission, alarm-clock wakes show an intent that opens "medicine", and other wakes
            // are exact.
            if (!exact(alarms)) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            } else if (clock) {
                alarms.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(at, MedicineIntents.open(context, "medicine")),
                        intent);
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            }
        } catch (SecurityException denied) {
            // Exact timing can be refused at the time of the call even after the check passed, so
            // the inexact wake is used instead.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
    }
}
