/*
 * Posts, finds and removes flare reminder notifications, each tagged with a shared prefix plus the
 * alert id and posted with notification id 0. show gets its channel from FlareChannels.ensure,
 * forcing the silent channel for check alerts, and attaches action buttons whose intents come from
 * FlareSchedule. cancel and clear rely on that same tag and id pairing to find what show posted.
 */
package com.syrolio.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.time.ZoneId;

final class FlareNotifier {
    static final String TAG = "flare:";

    /**
     * Matching is on the tag alone, so any active notification posted for this alert id counts.
     */
    static boolean showing(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        for (StatusBarNotification notification : manager.getActiveNotifications())
            if ((TAG + id).equals(notification.getTag())) return true;
        return false;
    }

    static void show(
            Context context,
            FlarePlan.Alert alert,
            String extra,
            boolean quiet) {
        // Check alerts always go to the silent channel, whatever level the alert carries.
        String channel =
                FlareChannels.ensure(
                        context,
                        alert.symptom(),
                        alert.check() ? "silent" : alert.level(),
                        alert.vibrate());
        // The extra text, when given, is appended on its own line and shown in full through the
        // big-text style.
        String text = alert.text() + (extra == null ? "" : "\n" + extra);
        // The content intent path drops its first character, so /symptoms/x opens as symptoms/x.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_medicine_pill)
                        .setSubText(alert.name())
                        .setContentTitle(alert.title(ZoneId.systemDefault()))
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentIntent(
                                MedicineIntents.open(context, alert.path().substring(1)))
                        .setSettingsText("Flare reminders")
                        .setOnlyAlertOnce(quiet)
                        .setSilent(
                                quiet
                                        || alert.check()
                                        || alert.level().equals("silent"));
        // Check alerts ask whether the flare goes on; other alerts offer done, snooze an hour and
        // skip today. The sample alert gets no buttons at all.
        if (alert.check()) {
            builder.addAction(
                    0,
                    "Still flaring",
                    FlareSchedule.intent(
                            context, alert.id(), "still", alert.token(), null));
            builder.addAction(
                    0,
                    "It's cleared",
                    FlareSchedule.intent(
                            context, alert.id(), "cleared", alert.token(), null));
        } else if (!alert.id().equals("sample")) {
            builder.addAction(
                    0,
                    alert.doneLabel(),
                    FlareSchedule.intent(
                            context, alert.id(), "done", alert.token(), null));
            builder.addAction(
                    0,
                    "In an hour",
                    FlareSchedule.intent(
                            context, alert.id(), "later", alert.token(), null));
            builder.addAction(
                    0,
                    "Not today",
                    FlareSchedule.intent(
                            context, alert.id(), "not_today", alert.token(), null));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A SecurityException from notify is swallowed, so the caller sees no error and nothing is
        // posted.
        if (manager != null)
            try {
                manager.notify(TAG + alert.id(), 0, builder.build());
            } catch (SecurityException ignored) {
            }
    }

    static void cancel(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Uses the same tag and id 0 as show, so only that alert's notification is removed.
        if (manager != null) manager.cancel(TAG + id, 0);
    }

    static void clear(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Cancels every notification whose tag has the flare prefix, whatever its id, and leaves
        // untagged ones alone.
        for (StatusBarNotification notification : manager.getActiveNotifications())
            if (notification.getTag() != null && notification.getTag().startsWith(TAG))
                manager.cancel(notification.getTag(), notification.getId());
    }
}
