/*
 * Posts and maintains reminder notices, one per wake time, tagged with the PREFIX plus that time.
 * show builds the notice from a batch: its text and actions, plus an extra holding the batch's
 * reminder keys. prune later reads those keys back, matches them against the stored plan under the
 * store lock, and either reposts the notice under the same tag without a new alert or cancels it.
 * Open actions launch app screens, call launches AppointmentCallActivity, and any other action is
 * a broadcast to AppointmentActionReceiver. Every action targets only the batch's first reminder.
 */
package com.syrolio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.syrolio.mobile.AppointmentPlan.Plan;
import com.syrolio.mobile.AppointmentPlan.Reminder;
import com.syrolio.mobile.AppointmentWords.Action;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

// Builds grouped reminders from an AppointmentSchedule batch, nothing more:
// every word comes from AppointmentWords. The tag is the batch's wake time and
// names no issue.
final class AppointmentNotifier {
    static final String CHANNEL = "appointments";
    /**
     * Marks tags owned by this code; cancel, cancelAll and prune leave any notice whose tag lacks
     * it untouched.
     */
    static final String PREFIX = "appointments:";

    private AppointmentNotifier() {}

    /**
     * Called before every post; Android accepts re-creating a channel with an existing id, so
     * repeated calls do not fail.
     */
    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Appointments",
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    static void show(Context context, AppointmentSchedule.Batch batch) {
        // A first posting alerts normally; for a batch at 42 the tag is "appointments:42".
        show(context, batch, false, PREFIX + batch.at());
    }

    // One tag per wake time: quiet rebuilds reuse the notice's tag and alert
    // only once.
    private static void show(
            Context context, AppointmentSchedule.Batch batch, boolean renotice, String id) {
        channel(context);
        AppointmentWords.Notice notice = AppointmentWords.notice(batch.reminders());
        // The batch must hold at least one reminder, since get(0) throws on an empty list.
        Reminder first = batch.reminders().get(0);

        // Stored reminder keys feed the quiet rebuilds in prune().
        Bundle extras = new Bundle();
        extras.putStringArray("appointment_keys", batch.reminders().stream()
                .map(Reminder::key).toArray(String[]::new));

        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_appointment)
                .setContentTitle(notice.title())
                .setContentText(String.join(" · ", notice.lines()))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setOnlyAlertOnce(renotice)
                // The body opens the first reminder's issue.
                .setContentIntent(MedicineIntents.open(context, first.issue().route()))
                .addExtras(extras);
        // A group lists every notice line in inbox style; a single reminder shows the lines joined
        // by newlines as big text.
        if (batch.reminders().size() > 1) {
            Notification.InboxStyle style =
                    new Notification.InboxStyle().setBigContentTitle(notice.title());
            for (String line : notice.lines()) {
                style.addLine(line);
            }
            builder.setStyle(style);
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(
                    String.join("\n", notice.lines())));
        }

        for (Action action : notice.actions()) {
            final PendingIntent intent;
            if (action.id().equals("booked") || action.id().equals("open")) {
                // Both only open a screen and never mark anything: "booked"
                // opens the notice's route, "open" the body's.
                String route = action.id().equals("booked")
                        ? notice.route() : first.issue().route();
                intent = MedicineIntents.open(context, route);
            } else if (action.id().equals("call")) {
                // An activity, not a broadcast, so the dialler can start from the tap.
                Intent call = new Intent(context, AppointmentCallActivity.class)
                        .setData(Uri.parse("syrolio-appointment://call/" + Uri.encode(first.id())))
                        .putExtra("reminder", first.id())
                        .putExtra("tag", id);
                // Request code 0 and FLAG_UPDATE_CURRENT would merge intents that differ only in
                // extras, so the per-reminder data URI keeps each reminder's call intent separate.
                intent = PendingIntent.getActivity(context, 0, call,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // The data URI carries the occurrence key and the action id, so each action of
                // each occurrence gets its own pending intent.
                Intent answer = new Intent(context, AppointmentActionReceiver.class)
                        .setData(Uri.parse("syrolio-appointment://answer/"
                                + Uri.encode(first.key()) + "/" + action.id()))
                        .putExtra("action", action.id())
                        .putExtra("reminder", first.id())
                        .putExtra("tag", id);
                intent = PendingIntent.getBroadcast(context, 0, answer,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.addAction(new Notification.Action.Builder(null, action.label(), intent).build());
        }

        try {
            // The id is always 0, so the tag alone identifies a notice, and posting with the same
            // tag replaces it.
            context.getSystemService(NotificationManager.class).notify(id, 0, builder.build());
        } catch (SecurityException ignored) {
            // Posting notifications is not permitted; nothing is shown.
        }
    }

    static void cancel(Context context, String tag) {
        if (tag != null && tag.startsWith(PREFIX)) {
            context.getSystemService(NotificationManager.class).cancel(tag, 0);
        }
    }

    /**
     * Only notices whose tag has the PREFIX are removed, because cancel filters them.
     */
    static void cancelAll(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            cancel(context, notification.getTag());
        }
    }

    // Rebuilds active notices quietly from their stored keys. Every matching
    // reminder occurrence is folded back into its wake time's notice;
    // occurrences that left the plan reduce their group, and an emptied notice
    // clears. Runs under the shared store lock.
    static void prune(Context context) {
        synchronized (AppointmentStore.LOCK) {
            Plan plan = new AppointmentStore(context).snapshot();
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getTag() == null || !active.getTag().startsWith(PREFIX)) {
                    continue;
                }
                String[] keys =
                        active.getNotification().extras.getStringArray("appointment_keys");
                // A notice without stored keys cannot be rebuilt, so it is cleared.
                if (keys == null) {
                    cancel(context, active.getTag());
                    continue;
                }
                Set<String> wanted = Set.copyOf(Arrays.asList(keys));
                // Keys are id@time, so a reminder whose wake time changed no longer matches; kept
                // reminders follow the plan's order.
                List<Reminder> kept = plan.reminders().stream()
                        .filter(reminder -> wanted.contains(reminder.key())).toList();
                if (kept.isEmpty()) {
                    cancel(context, active.getTag());
                } else {
                    // The batch time becomes the first kept reminder's time, but the original tag
                    // is reused, so the notice is replaced in place and alerts only once.
                    show(context, new AppointmentSchedule.Batch(kept.get(0).at(), kept),
                            true, active.getTag());
                }
            }
        }
    }
}
