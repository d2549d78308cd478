/*
 * Builds the intents and pending intents for medicine actions, alarm timers, the full-screen alarm
 * and app links. Every pending intent uses request code 0 with the same flags, so two of them are
 * told apart only by the intent's action, component and data URI. The URIs here therefore encode
 * the source, day, time and medicine ids. The same values also travel as extras for the receivers
 * to read.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

final class MedicineIntents {
    /**
     * Action names for the receivers, plus the extra keys that hold the day, time, medicine ids
     * and source.
     */
    static final String TAKE = "com.syrolio.mobile.medicine.TAKE",
            SKIP = "com.syrolio.mobile.medicine.SKIP",
            SNOOZE = "com.syrolio.mobile.medicine.SNOOZE",
            ALERT = "com.syrolio.mobile.medicine.ALERT",
            EXPIRE = "com.syrolio.mobile.medicine.EXPIRE",
            CHANGED = "com.syrolio.mobile.medicine.CHANGED",
            QUIET = "com.syrolio.mobile.medicine.QUIET",
            DAY = "day", TIME = "time", UUIDS = "uuids", FROM = "from";

    static final String FROM_NOTIFICATION = "notification", FROM_WIDGET = "widget";
    /**
     * Update-current replaces the extras of an existing matching pending intent instead of keeping
     * the old ones.
     */
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    private MedicineIntents() {
    }

    static Intent action(Context context, String action, String from, String day,
                         String time, List<String> uuids) {
        return new Intent(context, MedicineActionReceiver.class)
                .setAction(action)
                .setData(Uri.parse("syrolio-medicine://" + from + "/" + day + "/" + time + "/"
                        + TextUtils.join(",", uuids)))
                .putExtra(FROM, from)
                .putExtra(DAY, day)
                .putExtra(TIME, time)
                .putExtra(UUIDS, uuids.toArray(new String[0]));
    }

    static PendingIntent broadcast(Context context, Intent used) {
        return PendingIntent.getBroadcast(context, 0, used, FLAGS);
    }

    static PendingIntent timer(Context context, String action, String day, String time) {
        Intent used = new Intent(context, MedicineAlarmReceiver.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a day no data URI is set, so every day-less timer with the same action resolves
        // to one shared pending intent.
        if (day != null) used.setData(Uri.parse("syrolio-medicine://timer/" + day + "/" + time))
                .putExtra(DAY, day).putExtra(TIME, time);
        return PendingIntent.getBroadcast(context, 0, used, FLAGS);
    }

    static PendingIntent open(Context context, String path) {
        return PendingIntent.getActivity(context, 0, app(context, path), FLAGS);
    }

    static Intent app(Context context, String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("syrolio://open/" + path),
                context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static PendingIntent alarm(Context context, String day, String time) {
        Intent used = new Intent(context, MedicineAlarmActivity.class)
                .setData(Uri.parse("syrolio-medicine://alarm/" + day + "/" + time))
                .putExtra(DAY, day)
                .putExtra(TIME, time)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return PendingIntent.getActivity(context, 0, used, FLAGS);
    }
}
