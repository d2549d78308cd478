/*
 * Handles the timer and answer broadcasts built by HealthNudgeIntents. Each broadcast is kept
 * alive with goAsync and processed on one background thread inside HealthNudges.LOCK, so firing
 * and answering never overlap. A timer resolves the nudge from the server and shows it. An answer
 * either rebuilds the remedy picker or goes on to HealthNudgeActions.answer.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HealthNudgeReceiver extends BroadcastReceiver {
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        Context application = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // finishes it on every path, early returns included.
        PendingResult result = goAsync();
        QUEUE.execute(() -> {
            try {
                synchronized (HealthNudges.LOCK) {
                    // Only answer intents for stock nudges set "medicine", so timers always use
                    // the default nudge store.
                    HealthNudgeStore store = new HealthNudgeStore(application,
                            intent.getBooleanExtra("medicine", false));
                    String id = intent.getStringExtra("id");
                    if (id == null || !store.device.configured()) return;
                    if (HealthNudgeIntents.FIRE.equals(intent.getAction())) {
                        fire(application, store, id, intent.getLongExtra("at", 0));
                    } else if (HealthNudgeIntents.ANSWER.equals(intent.getAction())) {
                        String action = intent.getStringExtra("answer");
                        // "choose" rebuilds the picker from the stored copy of the shown nudge,
                        // with no server call.
                        if ("choose".equals(action)) {
                            HealthNudge nudge = store.shown(id);
                            if (nudge != null) HealthNudgeNotifier.choices(application, nudge);
                            return;
                        }
                        String remedy = null;
                        // For example, "remedy_use:abc" becomes action "remedy_use" with remedy
                        // "abc".
                        if (action != null && action.startsWith("remedy_use:")) {
                            remedy = action.substring("remedy_use:".length());
                            action = "remedy_use";
                        }
                        HealthNudgeActions.answer(application, store, id,
                                intent.getStringExtra("token"), action, remedy);
                    }
                }
            } finally {
                result.finish();
            }
        });
    }

    private static void fire(Context context, HealthNudgeStore store, String id, long at) {
        try {
            HealthNudge nudge = HealthNudgeHttp.resolve(store, id);
            // The review time is cleared and the delivery recorded before the enabled check. As a
            // result, replace will not reschedule this occurrence even when it ends up hidden.
            store.prefs.edit().remove("review:" + id).commit();
            store.delivered(id, at);
            if (nudge == null || !store.enabled(nudge)) {
                HealthNudgeNotifier.cancel(context, id);
                return;
            }
            store.prefs.edit().remove("pending:" + id).commit();
            // Records which remedy question now occupies the episode notification, keyed by
            // episode.
            if (nudge.kind().equals("remedy") &&
                    HealthNudgeNotifier.isShowing(context, "episode:" + nudge.episode())) {
                store.prefs.edit().putString("question:episode:" + nudge.episode(), nudge.id()).commit();
            }
            store.show(nudge);
            HealthNudgeNotifier.show(context, nudge, null, false);
        } catch (HealthNudgeHttp.Failure failure) {
            // A 401 stops nudges entirely. Other failures retry one minute later and keep the
            // original occurrence time.
            if (failure.code == 401) HealthNudges.stop(context);
            else HealthNudgeSchedule.at(context, id, at, System.currentTimeMillis() + 60_000);
        } catch (Exception ignored) {
            HealthNudgeSchedule.at(context, id, at, System.currentTimeMillis() + 60_000);
        }
    }
}
