/*
 * Keeps a one-shot "requested" flag in private preferences that the in-app updater sets before
 * committing an install, and consumes it when Android reports that this package was replaced. Only
 * when the flag was set and notifications are allowed does it read the new versionName and post a
 * notification whose tap and action both reopen MainActivity. canNotify also feeds the plugin's
 * status report, and dismiss cancels the same notification id.
 */
package com.syrolio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Confirms only an update explicitly requested through the in-app updater. */
public class AppInstalledReceiver extends BroadcastReceiver {
    private static final String PREFS = "app-update";
    private static final String CHANNEL = "app-installed";
    private static final int ID = 708;

    /**
     * commit() writes synchronously, so the flag is stored before the caller goes on to commit the
     * install session. Passing false removes the key rather than storing false; a missing key
     * reads as false either way.
     */
    static void requested(Context context, boolean requested) {
        SharedPreferences.Editor edit = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (requested) edit.putBoolean("requested", true);
        else edit.remove("requested");
        edit.commit();
    }

    static boolean canNotify(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
            .getNotificationChannel(CHANNEL);
        // A null channel means it has not been created yet, because onReceive creates it only when
        // posting. So only a channel the user switched to IMPORTANCE_NONE blocks notifying.
        return channel == null
            || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void dismiss(Context context) {
        NotificationManagerCompat.from(context).cancel(ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action return without touching the flag.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean expected = preferences.getBoolean("requested", false);
        // The flag is cleared before any other check. A later replace broadcast that no new
        // request preceded therefore never notifies, even if this one bailed out for disabled
        // notifications or a failed version lookup.
        requested(context, false);
        if (!expected || !canNotify(context)) return;

        String version;
        try {
            version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return;
        }
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating the channel on every notification is harmless, because re-creating an
            // existing channel id keeps the user's importance choice.
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The fixed request code plus FLAG_UPDATE_CURRENT reuse one PendingIntent slot across
            // updates. FLAG_IMMUTABLE works because nothing fills in this intent later.
            PendingIntent open = PendingIntent.getActivity(context, ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_syrolio)
                .setContentTitle("Syrolio " + version + " is installed")
                .setContentText("Open")
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(0, "Open", open)
                .build());
        } catch (SecurityException ignored) {
            return;
        }
    }
}
