/*
 * Posts one low-stock notification for each medicine the plan reports as low. Each has an open
 * link, a medicine icon, an optional pack progress bar and up to two kinds of action. A related
 * nudge, when present, is also shown through HealthNudgeStore and supplies the pack action.
 */
package com.syrolio.mobile;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

final class MedicineNotices {
    static void low(Context context, MedicineSnapshot now) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        MedicineText words = new MedicineText(context::getString);
        for (MedicinePlan.Low item : now.plan().low()) {
            var content = base(context, MedicineChannels.STOCK, MedicineNotificationText.low(words, item, now.plan().settings().showNames(), now.today()))
                    .setContentIntent(MedicineIntents.open(context, "medicine/" + item.medicine().uuid()))
                    .setSubText("Medicines")
                    .setLargeIcon(MedicineGlyph.notification(context, item.medicine(), 48));
            if (item.nudge() != null) {
                new HealthNudgeStore(context, true).show(item.nudge());
                // The bar's maximum is the pack size and its position is the remaining stock, both
                // scaled by 100 to keep fractions. Pack 30 and stock 7.5 give 750 of 3000;
                // negative stock shows as 0.
                if (item.nudge().pack() != null) content.setProgress(
                        (int) Math.round(item.nudge().pack() * 100),
                        (int) Math.round(Math.max(0, item.stock()) * 100),
                        false);
            }
            for (var answer : item.answers()) {
                // A count action is added only for the exact path "/medicine/count". It opens in
                // the app as "medicine/count" once the leading slash is dropped. A pack action
                // needs a nudge to answer.
                if (answer.action().equals("count") && "/medicine/count".equals(answer.path()))
                    content.addAction(0, answer.label(), MedicineIntents.open(context,
                            answer.path().substring(1)));
                else if (answer.action().equals("pack") && item.nudge() != null)
                    content.addAction(0, answer.label(), HealthNudgeIntents
                            .answer(context, item.nudge(), "pack"));
            }
            // The tag plus a fixed id of 0 makes a later post for the same medicine replace this
            // notification.
            post(context, manager, "health-nudge:stock:" + item.medicine().uuid(), 0, content);
        }
    }

    private static NotificationCompat.Builder base(Context context, String channel,
                                                   MedicineNotificationText.Content text) {
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_medicine_pill)
                .setColor(HealthNudgeGlyph.color("remedy"))
                .setContentTitle(text.title())
                .setContentText(text.text())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
    }

    private static void post(Context context, NotificationManager manager, String tag,
                             int id, NotificationCompat.Builder used) {
        // Channels are ensured before each notify. A RuntimeException from notify is dropped, so
        // the remaining medicines still get posted.
        MedicineChannels.ensure(context);
        try {
            manager.notify(tag, id, used.build());
        } catch (RuntimeException ignored) {
        }
    }
}
