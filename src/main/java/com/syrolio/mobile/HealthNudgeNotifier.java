/*
 * Renders nudges as system notifications tagged "health-nudge:" plus an id, with notification id
 * 0, so later calls can replace, find or cancel the same entry. show turns a nudge's words into a
 * notification whose channel, ongoing state, buttons, chronometer and progress bar depend on its
 * kind. choices swaps in a remedy picker, and isShowing and cancel look up or remove entries by
 * the same tag. displayId lets a remedy question take over the notification of an episode that is
 * already on screen.
 */
package com.syrolio.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.time.ZoneId;
import java.time.ZonedDateTime;

final class HealthNudgeNotifier {
    private static final String TAG = "health-nudge:";

    private HealthNudgeNotifier() {
    }

    /**
     * A remedy nudge whose episode notification is active gets the tag "episode:<episode>", so its
     * question replaces that notification. Every other nudge uses its own id.
     */
    static String displayId(Context context, HealthNudge nudge) {
        String episode = "episode:" + nudge.episode();
        return nudge.kind().equals("remedy") && isShowing(context, episode) ? episode : nudge.id();
    }

    /**
     * prompt is added on a new line under the body text, or stands alone when the body is null.
     * quiet silences the alert and moves episode notifications to the "health-in-progress"
     * channel.
     */
    static void show(Context context, HealthNudge nudge, String prompt, boolean quiet) {
        HealthNudgeWords.Content content = HealthNudgeWords.content(nudge, System.currentTimeMillis(), ZoneId.systemDefault());
        String text = prompt == null ? content.text()
                : (content.text() == null ? "" : content.text() + "\n") + prompt;
        boolean episode = nudge.kind().equals("episode");
        // Episode notifications stay ongoing and are not auto-cancelled, while other kinds
        // disappear when tapped. path().substring(1) drops the path's first character before
        // building the open intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, quiet && episode ? HealthNudgeChannels.LIVE : HealthNudgeChannels.NUDGES)
                .setSmallIcon(R.drawable.ic_medicine_pill)
                .setColor(HealthNudgeGlyph.color(nudge.kind()))
                .setLargeIcon(HealthNudgeGlyph.draw(context, nudge))
                .setSubText(episode ? null : nudge.name())
                .setAutoCancel(!episode)
                .setOngoing(episode)
                .setOnlyAlertOnce(quiet)
                .setSilent(quiet)
                .setContentIntent(MedicineIntents.open(context, nudge.path().substring(1)))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentTitle(content.title())
                .setContentText(text);
        // For stock nudges, the title becomes a generic string whenever the medicine settings hide
        // names.
        if (nudge.kind().equals("stock") && !new MedicineStore(context).snapshot().plan().settings().showNames()) {
            builder.setContentTitle(context.getString(R.string.medicine_hidden_name));
        }
        // Coffee nudges keep single-line text, and other kinds with text get the expandable
        // big-text style.
        if (text != null && !nudge.kind().equals("coffee"))
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // The actions "count", "open" and "count_open" launch screens. Any other action becomes a
        // broadcast answer to HealthNudgeReceiver.
        for (HealthNudgeWords.Button button : content.buttons()) {
            builder.addAction(new NotificationCompat.Action.Builder(
                    0,
                    button.label(),
                    button.action().equals("count") ? HealthNudgeOpen.count(context, nudge)
                            : button.action().equals("open") ? MedicineIntents.open(context, nudge.path().substring(1))
                            : button.action().equals("count_open") ? MedicineIntents.open(context, "medicine/count")
                            : HealthNudgeIntents.answer(context, nudge, button.action()))
                    .build());
        }
        // The chronometer counts up from the episode start, so the notification shows how long the
        // episode has run.
        if (episode) {
            builder.setWhen(nudge.startedAt())
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) builder.setRequestPromotedOngoing(true);
        }
        if (nudge.kind().equals("water")) {
            // The bar is clamped at the goal, so drinking more than the goal shows a full bar
            // instead of overflowing.
            builder.setProgress(nudge.goal(), Math.min(nudge.goal(), nudge.amount()), false);
        }
        Notification notification = builder.build();
        // From API 36 on, the water notification is rebuilt with ProgressStyle to add a point for
        // the expected intake alongside the actual amount.
        if (nudge.kind().equals("water") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            ZonedDateTime now = ZonedDateTime.now();
            // Expected intake point, spread linearly over the twelve hours from 09:00
            int elapsed = now.getHour() * 60 + now.getMinute() - 9 * 60;
            int expected = (int) Math.round(nudge.goal()
                    * Math.max(0, Math.min(720, elapsed)) / 720d);
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setStyle(new Notification.ProgressStyle()
                            .addProgressSegment(new Notification.ProgressStyle.Segment(nudge.goal())
                                    .setColor(HealthNudgeGlyph.color("water")))
                            .addProgressPoint(new Notification.ProgressStyle.Point(expected))
                            .setProgress(Math.min(nudge.goal(), nudge.amount())))
                    .build();
        }
        // Channels are ensured before posting, because the builder names a channel that must
        // exist.
        HealthNudgeChannels.ensure(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            String id = displayId(context, nudge);
            try {
                // A SecurityException is swallowed, so the nudge is simply not shown.
                manager.notify(TAG + id, 0, notification);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Posts under the nudge's own id rather than displayId. It is a silent, ongoing picker with at
     * most two remedies, each answering "remedy_use:<uuid>", plus an "Other" button that opens the
     * nudge's screen.
     */
    static void choices(Context context, HealthNudge nudge) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                HealthNudgeChannels.LIVE)
                .setSmallIcon(R.drawable.ic_medicine_pill)
                .setLargeIcon(HealthNudgeGlyph.draw(context, nudge))
                .setSubText(nudge.name())
                .setContentTitle(HealthEpisodeNudge.CHOICE_TITLE)
                .setContentText(HealthEpisodeNudge.CHOICE_TEXT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setWhen(nudge.startedAt())
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setContentIntent(MedicineIntents.open(context, nudge.path().substring(1)));
        for (HealthNudge.Remedy remedy : nudge.remedies().stream().limit(2).toList()) {
            builder.addAction(0, remedy.name(), HealthNudgeIntents.answer(context,
                    nudge, "remedy_use:" + remedy.uuid()));
        }
        builder.addAction(0, HealthEpisodeNudge.OTHER_LABEL, MedicineIntents.open(context, nudge.path().substring(1)));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(TAG + nudge.id(), 0, builder.build());
    }

    /**
     * Compares the full prefixed tag against this app's active notifications and ignores
     * notification ids.
     */
    static boolean isShowing(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if ((TAG + id).equals(active.getTag())) return true;
        }
        return false;
    }

    /**
     * Uses the same tag prefix and id 0 that show and choices post with.
     */
    static void cancel(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(TAG + id, 0);
    }
}
