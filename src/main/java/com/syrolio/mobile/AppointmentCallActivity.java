/*
 * Handles the "call" action tapped on a reminder notification, without showing any screen of its
 * own. It holds the shared store lock while it finds the booking reminder named in the intent,
 * stores a question time for it and reads its issue's phone number. After the lock is released it
 * starts the dialler if a number was found. It then clears the originating notice, reschedules
 * wake-ups and finishes.
 */
package com.syrolio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syrolio.mobile.AppointmentPlan.Reminder;

// Opens the phone's own dialler for a booking reminder's number from a
// notification tap, and records that the question was asked. Nothing is
// dialled or recorded when the store is not configured or the reminder is gone.
public final class AppointmentCallActivity extends Activity {

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String id = getIntent().getStringExtra("reminder");
        // Resolve the number under the lock so a concurrent refresh can't tear
        // the read; a missing/wrong reminder simply yields no number.
        String number = null;
        synchronized (AppointmentStore.LOCK) {
            if (AppointmentStore.credentials(this).configured()) {
                AppointmentStore store = new AppointmentStore(this);
                for (Reminder reminder : store.snapshot().reminders()) {
                    // Only a reminder of kind "booking" matches; a null id extra matches nothing,
                    // because equals is called on the stored id.
                    if (reminder.id().equals(id) && "booking".equals(reminder.kind())) {
                        number = reminder.issue().phone();
                        // The question is stored before the dialler starts, so it is kept even
                        // when that start fails.
                        store.question(id, AppointmentActions.questionAt(System.currentTimeMillis()));
                        break;
                    }
                }
            }
        }
        if (number != null && !number.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
            } catch (Exception ignored) {
                // No dialler available; the question stays recorded.
            }
        }

        // These steps run even when no number was found, so the tapped notice is still cleared;
        // cancel ignores a null tag or one without the appointments prefix.
        AppointmentNotifier.cancel(this, getIntent().getStringExtra("tag"));
        AppointmentScheduler.reschedule(this);
        finish();
    }
}
