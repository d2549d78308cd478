/*
 * Turns the installer's status broadcast either into the system confirmation screen or into a
 * final result for the plugin's waiting call.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.core.content.IntentCompat;

/** Receives Android's result for the session committed by {@link AppUpdatePlugin}. */
public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        // The confirmation screen is started and the call stays pending; Android sends another
        // status broadcast once the user answers. Without a prompt intent, the status falls
        // through as a failure.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = IntentCompat.getParcelableExtra(
                intent, Intent.EXTRA_INTENT, Intent.class);
            if (prompt != null) {
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(prompt);
                return;
            }
        }
        // A failed install clears the flag so a later package replacement does not notify.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            AppInstalledReceiver.requested(context, false);
        }
        AppUpdatePlugin.finishInstall(status,
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
