package com.syrolio.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class HealthNudgeIntents {
    static final String FIRE = "com.syrolio.mobile.nudge.FIRE";
    static final String ANSWER = "com.syrolio.mobile.nudge.ANSWER";
    /**
     * FLAG_UPDATE_CURRENT refreshes the extras, such as a new "at", on an existing matching
     * intent, and FLAG_IMMUTABLE stops holders of the PendingIntent from changing it.
     */
    static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private HealthNudgeIntents() {
    }

    /**
     * Extras take no part in PendingIntent matching, so HealthNudgeSchedule.cancel can pass 0 for
     * at and still match an alarm set with a real time.
     */
    static PendingIntent timer(Context context, String id, long at) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, HealthNudgeReceiver.class)
                        .setAction(FIRE)
                        .setData(Uri.parse("syrolio-nudge://timer/" + Uri.encode(id)))
                        .putExtra("id", id)
                        .putExtra("at", at)
                        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
                FLAGS);
    }

    /**
     * The "medicine" extra is true only for stock nudges, and the receiver uses it to choose the
     * medicine-app store. The action and token enter the URI unencoded.
     */
    static PendingIntent answer(Context context, HealthNudge nudge, String action) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, HealthNudgeReceiver.class)
                        .setAction(ANSWER)
                        .setData(Uri.parse("syrolio-nudge://answer/" + Uri.encode(nudge.id())
                                + "/" + action + "/" + nudge.token()))
                        .putExtra("id", nudge.id())
                        .putExtra("token", nudge.token())
                        .putExtra("answer", action)
                        .putExtra("medicine", nudge.kind().equals("stock")),
                FLAGS);
    }
}
