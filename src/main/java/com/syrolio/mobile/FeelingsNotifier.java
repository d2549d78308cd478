/*
 * Posts, groups and removes the phone's reminder notifications. show posts one notification per
 * reminder, tagged with the prefix plus the reminder id, with tap and swipe intents built by open
 * and dismiss. cancel, opened and reconcile remove notifications by that same tag. After a
 * successful post and after each cancel or reconcile, group recounts the tagged notifications
 * still showing and keeps one silent summary in step with that count.
 */
package com.syrolio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

final class FeelingsNotifier {
    private static final String CHANNEL = "feelings-reminders";
    private static final String GROUP = "syrolio-feelings";
    private static final String SUMMARY = "feelings-summary";
    /**
     * Each reminder notification uses this prefix plus the reminder id as its tag, with
     * notification id 0. group counts by this prefix, and the summary's tag lacks it, so the
     * summary never counts itself.
     */
    private static final String TAG = "feelings:";

    private FeelingsNotifier() {}

    /**
     * Every dismiss intent uses request code 0, so they are told apart only by the data URI
     * holding the encoded id. Without it, FLAG_UPDATE_CURRENT would make all reminders share one
     * intent carrying the latest id.
     */
    static PendingIntent dismiss(Context context, String id) {
        return PendingIntent.getBroadcast(
            context,
            0,
            new Intent(context, FeelingsReceiver.class)
                .setAction(FeelingsReceiver.DISMISS)
                .setData(Uri.parse("syrolio-feelings://dismiss/" + Uri.encode(id)))
                .putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The request code is the id's hash, so each reminder gets its own tap intent. The path loses
     * its first character, so an empty path throws.
     */
    private static PendingIntent open(Context context, FeelingsPlan.Reminder reminder) {
        return PendingIntent.getActivity(
            context,
            reminder.id().hashCode(),
            MedicineIntents.app(context, reminder.path().substring(1)).putExtra("feelingsReminder", reminder.id()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the reminder the activity was opened for, then removes the extra so handling the
     * same intent again does nothing.
     */
    static void opened(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("feelingsReminder")) return;
        cancel(context, intent.getStringExtra("feelingsReminder"));
        intent.removeExtra("feelingsReminder");
    }

    static void show(Context context, FeelingsPlan.Reminder reminder) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // This runs on every show, and creating a channel that already exists keeps any settings
        // the user changed.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Feelings", NotificationManager.IMPORTANCE_DEFAULT));
        var text = reminder.text(ZoneId.systemDefault());
        var builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_feelings)
            .setColor(context.getColor(R.color.feelings_primary))
            .setContentTitle(reminder.name())
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open(context, reminder))
            .setDeleteIntent(dismiss(context, reminder.id()))
            .setGroup(GROUP)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        // A draw_day reminder gets two buttons and, when the summary can be drawn, a picture in
        // place of the big text style set above.
        if (reminder.kind().equals("draw_day")) {
            builder.addAction(0, "Draw it", open(context, reminder))
                .addAction(0, "Leave it open", dismiss(context, reminder.id()));
            var picture = FeelingsPicture.draw(context, reminder.source().optJSONObject("summary"));
            if (picture != null) builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(picture)
                .setSummaryText(text));
        } else builder.addAction(0, "Open", open(context, reminder));
        // If posting throws SecurityException, the summary is left unchanged.
        try {
            manager.notify(TAG + reminder.id(), 0, builder.build());
            group(context);
        } catch (SecurityException ignored) {}
    }

    static void cancel(Context context, String id) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null || id == null) return;
        manager.cancel(TAG + id, 0);
        group(context);
    }

    /**
     * For example, two showing reminders give a summary reading "2 waiting", and none showing
     * removes the summary.
     */
    static void group(Context context) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        int waiting = 0;
        for (var note : manager.getActiveNotifications()) if (note.getTag() != null && note.getTag().startsWith(TAG)) waiting++;
        if (waiting == 0) {
            manager.cancel(SUMMARY, 0);
            return;
        }
        var note = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_feelings)
            .setContentTitle("Syrolio Feelings")
            .setContentText(waiting + " waiting")
            .setContentIntent(MedicineIntents.open(context, "health/feelings"))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build();
        try {
            manager.notify(SUMMARY, 0, note);
        } catch (SecurityException ignored) {}
    }

    /**
     * Cancels each tagged notification when reminders are off, or when no reminder in the list has
     * a matching id, then refreshes the summary.
     */
    static void reconcile(Context context, List<FeelingsPlan.Reminder> reminders, boolean enabled) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (var note : manager.getActiveNotifications())
            if (note.getTag() != null && note.getTag().startsWith(TAG)
                && (!enabled || reminders.stream().noneMatch(reminder -> note.getTag().equals(TAG + reminder.id()))))
                manager.cancel(note.getTag(), 0);
        group(context);
    }

    /**
     * An empty list with reminders off cancels every reminder notification and the summary.
     */
    static void clear(Context context) {
        reconcile(context, Collections.emptyList(), false);
    }
}
