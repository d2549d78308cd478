/*
 * Keeps one silent group-summary notification in step with the non-critical dose notifications
 * that are currently shown. Dose notifications are tagged through tag() and join GROUP through
 * group(), which leaves critical ones outside the group. refresh() reads the active notifications,
 * keeps those with a dose tag in GROUP, sorts them newest first and writes one inbox line per
 * child into the summary. When no such child remains, it cancels the summary instead. dismiss()
 * builds a broadcast to MedicineStackReceiver, which calls refresh() again.
 */
package com.syrolio.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.List;

final class MedicineStack {
    static final String GROUP = "syrolio-medicine-doses";
    static final String SUMMARY_TAG = "medicine-summary";

    private MedicineStack() {
    }

    static String tag(String uuid) {
        return "medicine-dose:" + uuid;
    }

    /**
     * Accepts the bare "medicine-dose" tag as well as the "medicine-dose:<id>" form that tag()
     * produces, so both are counted as stack children.
     */
    static boolean doseTag(String tag) {
        return tag != null && (tag.equals(MedicineNotifier.TAG) || tag.startsWith("medicine-dose:"));
    }

    static String group(MedicineAlerts.Kind kind) {
        // Critical doses get no group, so they are posted on their own and never appear in the
        // summary or its count.
        return kind == MedicineAlerts.Kind.CRITICAL ? null : GROUP;
    }

    static String title(int waiting) {
        return "Syrolio Medicines \u00b7 " + waiting + " waiting";
    }

    /**
     * The request code is fixed at 0 and the intent is always the same, so every call describes
     * the same broadcast.
     */
    static PendingIntent dismiss(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, MedicineStackReceiver.class),
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void refresh(Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Only notifications that match both the dose tag and GROUP count, so critical doses and
        // the summary itself (SUMMARY_TAG) are left out. They are sorted by post time, newest
        // first.
        final List<StatusBarNotification> children = Arrays.stream(manager.getActiveNotifications())
                .filter(notification -> doseTag(notification.getTag())
                        && GROUP.equals(notification.getNotification().getGroup()))
                .sorted((first, second) -> Long.compare(second.getPostTime(), first.getPostTime()))
                .toList();
        // With no children left, the summary is removed so that no summary with an empty count
        // stays on screen.
        if (children.isEmpty()) {
            manager.cancel(SUMMARY_TAG, 0);
            return;
        }
        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (StatusBarNotification child : children) {
            final Bundle extras = child.getNotification().extras;
            // A missing title or text becomes an empty string, so each line always reads "title ·
            // text".
            style.addLine(extras.getCharSequence(Notification.EXTRA_TITLE, "") + MedicineText.DOT
                    + extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        }
        // The "medicine-quiet" channel must exist before the summary is posted on it.
        MedicineChannels.ensure(context);
        // GROUP_ALERT_CHILDREN, setSilent and setOnlyAlertOnce let the children make any sound
        // while the summary stays quiet. title(3), for example, ends in "· 3 waiting".
        final NotificationCompat.Builder summary = new NotificationCompat.Builder(
                context,
                MedicineChannels.QUIET
        )
                .setSmallIcon(R.drawable.ic_medicine_pill)
                .setContentTitle(title(children.size()))
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setStyle(style)
                .setContentIntent(MedicineIntents.open(context, "medicine"));
        try {
            manager.notify(SUMMARY_TAG, 0, summary.build());
        } catch (SecurityException ignored) {
            // Posting may be denied when notifications are not permitted.
        }
    }
}
