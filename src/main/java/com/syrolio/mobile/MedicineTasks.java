/*
 * Runs broadcast work off the main thread on one shared single-thread executor, so tasks run one
 * at a time in the order they are submitted. The broadcast's PendingResult is finished when each
 * task ends, including when it fails.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MedicineTasks {
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private MedicineTasks() {
    }

    /**
     * goAsync() only works while onReceive is running, so this overload must be called from inside
     * onReceive.
     */
    static void run(BroadcastReceiver receiver, Runnable work) {
        run(receiver.goAsync(), work);
    }

    static void run(BroadcastReceiver.PendingResult pending, Runnable work) {
        QUEUE.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException ignored) {
                // A failed task must still finish the pending broadcast.
            } finally {
                // A null PendingResult is allowed, so callers that have no broadcast can still use
                // the same queue.
                if (pending != null) {
                    pending.finish();
                }
            }
        });
    }
}
