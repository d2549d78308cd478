/*
 * Lets a stock-count button open the app's count screen, then records the count answer once the
 * activity passes in its launch intent. count attaches the nudge token to that intent. receive
 * takes the token back out and queues the answer on one background thread under HealthNudges.LOCK.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HealthNudgeOpen {
    private static final String TOKEN = "health.count.token";
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private HealthNudgeOpen() {
    }

    /**
     * Extras take no part in PendingIntent matching, so the token's hash as request code keeps
     * each occurrence's intent, and its token, apart.
     */
    static PendingIntent count(Context context, HealthNudge nudge) {
        return PendingIntent.getActivity(context, nudge.token().hashCode(),
                MedicineIntents.app(context, nudge.path().substring(1))
                        .putExtra(TOKEN, nudge.token()),
                HealthNudgeIntents.FLAGS);
    }

    static void receive(Context context, Intent intent) {
        // Only the two count-screen URIs are accepted, and any other intent returns without
        // effect.
        if (intent == null || (!"syrolio://open/medicine/count".equals(intent.getDataString())
                && !"syrolio://open/health/medicines/count".equals(intent.getDataString()))) return;
        String token = intent.getStringExtra(TOKEN);
        if (token == null) return;
        // The token is removed so the same intent processed again does not send a second answer.
        intent.removeExtra(TOKEN);
        Context application = context.getApplicationContext();
        QUEUE.execute(() -> {
            synchronized (HealthNudges.LOCK) {
                // The id sent is the literal "stock_count", not the nudge's own id, and the token
                // identifies the occurrence.
                HealthNudgeActions.answer(application,
                        new HealthNudgeStore(application), "stock_count", token, "count", null);
            }
        });
    }
}
