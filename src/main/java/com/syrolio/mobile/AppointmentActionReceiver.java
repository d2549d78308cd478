/*
 * Handles the buttons of appointment notifications off the main thread, holding
 * AppointmentStore.LOCK while it reads and updates the store. "open" starts the app at an issues/
 * route. "tick" flips a tickable task's done state. Any other action answers a reminder with
 * "not_yet" or "tomorrow", then clears that reminder's question. After a queued answer, the
 * notification named by "tag" is cancelled, reminders are refreshed and a sync is requested.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;

public final class AppointmentActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        MedicineTasks.run(this, () -> {
            synchronized (AppointmentStore.LOCK) {
                // Returning here leaves the whole task, so nothing after the lock runs either.
                if (!AppointmentStore.credentials(app).configured()) return;
                AppointmentStore store = new AppointmentStore(app);
                if ("open".equals(intent.getStringExtra("action"))) {
                    String path = intent.getStringExtra("route");
                    // Routes outside "issues/" are ignored. This return also skips the cancel,
                    // refresh and sync steps.
                    if (path != null && path.startsWith("issues/")) {
                        app.startActivity(MedicineIntents.app(app, path));
                    }
                    return;
                }
                long now = System.currentTimeMillis();
                if ("tick".equals(intent.getStringExtra("action"))) {
                    long id = intent.getLongExtra("issue", 0);
                    AppointmentPlan.Task task = store.snapshot().tasks().stream()
                        .filter(candidate -> candidate.id() == id).findFirst().orElse(null);
                    // An unknown or non-tickable task drops the action without cancelling its
                    // notification.
                    if (task == null || !task.tickable()) return;
                    store.enqueue(AppointmentActions.answer(
                        id, "tick", !task.done(), null, now, 0));
                } else {
                    String reminder = intent.getStringExtra("reminder");
                    AppointmentPlan.Reminder original = store.snapshot().reminders().stream()
                        .filter(candidate -> candidate.id().equals(reminder))
                        .findFirst().orElse(null);
                    if (original == null) return;
                    // Any other action, including a missing one, is treated as "tomorrow".
                    String answer = "not_yet".equals(intent.getStringExtra("action"))
                        ? "not_yet" : "tomorrow";
                    // An id such as "r7:question" becomes "r7", so the answer and the cleared
                    // question refer to the parent reminder.
                    String base = reminder.endsWith(":question")
                        ? reminder.substring(0, reminder.length() - ":question".length())
                        : reminder;
                    AppointmentPlan.Reminder parent = store.snapshot().reminders().stream()
                        .filter(candidate -> candidate.id().equals(base))
                        .findFirst().orElse(original);
                    long until = AppointmentActions.tomorrow(
                        parent.at(), now, ZoneId.systemDefault());
                    store.enqueue(AppointmentActions.answer(
                        original.issue().id(), answer, false, base, now, until));
                    store.clearQuestion(base);
                }
            }
            AppointmentNotifier.cancel(context, intent.getStringExtra("tag"));
            AppointmentReminders.refresh(app);
            AppointmentSyncWorker.syncNow(app);
        });
    }
}
