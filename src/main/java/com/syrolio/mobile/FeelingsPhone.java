/*
 * Starts, stops and syncs the phone's Feelings link. start and stop hold FeelingsStore.LOCK while
 * they reschedule reminders and update notifications, the worker and the widget. sync uploads
 * pending moments and then fetches the reminder plan. Network calls run outside LOCK, and after
 * each time LOCK is taken again, same checks that the device and server still match the
 * connection, so a reconfigure or stop during a sync drops the result.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.util.Collections;

import org.json.JSONObject;

final class FeelingsPhone {
    /**
     * Serialises syncs only. It is kept apart from LOCK so that a slow request does not block
     * other store access.
     */
    private static final Object SYNC = new Object();

    private FeelingsPhone() {}

    static void start(Context context) {
        synchronized (FeelingsStore.LOCK) {
            var store = new FeelingsStore(context);
            FeelingsWidgetProvider.refresh(context);
            if (!store.device.configured()) return;
            // Schedules from an empty list to the saved reminders.
            FeelingsSchedule.replace(context, Collections.emptyList(), store.state().reminders(), store);
            FeelingsWorker.start(context);
        }
    }

    static void stop(Context context) {
        synchronized (FeelingsStore.LOCK) {
            var store = new FeelingsStore(context);
            FeelingsSchedule.replace(context, store.state().reminders(), Collections.emptyList(), store);
            FeelingsNotifier.clear(context);
            FeelingsWorker.stop(context);
            // If clearing the device throws, its preferences are wiped directly.
            try {
                store.device.clear();
            } catch (Exception ignored) {
                store.device.prefs.edit().clear().commit();
            }
            FeelingsWidgetProvider.refresh(context);
        }
    }

    static boolean sync(Context context) {
        synchronized (SYNC) {
            return syncOnce(context);
        }
    }

    private static boolean syncOnce(Context context) {
        var store = new FeelingsStore(context);
        FeelingsHttp.Connection connection = null;
        try {
            synchronized (FeelingsStore.LOCK) {
                // An unconfigured device counts as success, and nothing is recorded.
                if (!store.device.configured()) return true;
                connection = FeelingsHttp.connection(store);
            }
            // Upload pending moments one by one, then fetch the reminder plan.
            while (true) {
                JSONObject pending;
                synchronized (FeelingsStore.LOCK) {
                    if (!same(store, connection)) return true;
                    // Each pass takes the head of the pending queue, and the loop ends only when
                    // that head is missing.
                    pending = store.state().pending().optJSONObject(0);
                }
                if (pending == null) break;
                var response = FeelingsHttp.request(connection, "/device/feelings/moments", FeelingsState.request(pending));
                // A reply that is not an object throws here and is recorded below as a network
                // error.
                if (!(response instanceof JSONObject acknowledgement)) throw new IllegalArgumentException();
                synchronized (FeelingsStore.LOCK) {
                    if (!same(store, connection)) return true;
                    var state = store.state();
                    state.acknowledge(acknowledgement);
                    store.save(state);
                    FeelingsWidgetProvider.refresh(context);
                }
            }
            var response = FeelingsHttp.request(connection, "/device/nudges/plan", null);
            if (!(response instanceof JSONObject plan)) throw new IllegalArgumentException();
            synchronized (FeelingsStore.LOCK) {
                if (!same(store, connection)) return true;
                var state = store.state();
                // The old reminders are captured before plan replaces them, so scheduling can move
                // from the old list to the new one.
                var previous = state.reminders();
                state.plan(plan);
                store.save(state);
                FeelingsSchedule.replace(context, previous, state.reminders(), store);
                FeelingsNotifier.reconcile(context, state.reminders(), store.reminders());
                store.device.prefs.edit().remove("lastError").commit();
                FeelingsWidgetProvider.refresh(context);
            }
            return true;
        } catch (FeelingsHttp.Failure error) {
            synchronized (FeelingsStore.LOCK) {
                if (connection != null && same(store, connection)) {
                    // A 401 disconnects the phone through stop, which re-enters LOCK. Other codes
                    // are saved as, for example, http-500. No error is saved if the connection was
                    // never made or the setup has changed.
                    if (error.code == 401) stop(context);
                    else store.device.prefs.edit().putString("lastError", "http-" + error.code).commit();
                }
            }
            return false;
        } catch (Exception error) {
            synchronized (FeelingsStore.LOCK) {
                if (connection != null && same(store, connection))
                    store.device.prefs.edit().putString("lastError", "network").commit();
            }
            return false;
        }
    }

    static boolean same(FeelingsStore store, FeelingsHttp.Connection connection) {
        return store.device.configured()
            && store.device.device().equals(connection.device())
            && store.device.server().equals(connection.server());
    }
}
