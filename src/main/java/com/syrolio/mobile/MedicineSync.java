/*
 * Runs one sync against the server. It uploads unsent answers in batches, fetches the plan for
 * PLAN_DAYS days and saves it. RUNNING makes whole runs take turns. MedicineStore.LOCK is held
 * only around store access, never during network calls, so other store users are not blocked while
 * a request waits. Each run ends as OK, FAILED (with a lastError code, unless quiet hides a
 * network error), REJECTED (on a 401, which also stops reminders) or NOT_CONFIGURED.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

final class MedicineSync {
    private static final Object RUNNING = new Object();
    /**
     * The upload loop makes at most 20 posts per run. Answers still unsent after that wait for a
     * later run, and the plan is fetched either way.
     */
    private static final int MAX_BATCHES = 20;
    private static final int PLAN_DAYS = 3;

    private MedicineSync() {
    }

    enum Outcome {
        OK,
        FAILED,
        REJECTED,
        NOT_CONFIGURED
    }

    /**
     * connect and read are passed to MedicineHttp unchanged. When quiet is true, an IOException
     * returns FAILED without writing lastError.
     */
    static Outcome run(Context context, int connect, int read, boolean quiet) {
        synchronized (RUNNING) {
            final MedicineStore store = new MedicineStore(context);
            final String server;
            final String device;
            final String key;
            // Server, device and key are read under one lock so that they belong to the same
            // configuration.
            synchronized (MedicineStore.LOCK) {
                if (!store.configured()) {
                    return Outcome.NOT_CONFIGURED;
                }
                server = store.server();
                device = store.device();
                try {
                    key = store.key();
                } catch (Exception error) {
                    return failed(store, device, "key-unreadable");
                }
            }
            try {
                // The default time zone ID is URL-encoded, so "Europe/Berlin" is sent as
                // "Europe%2FBerlin".
                final String query = "?tz=" + URLEncoder.encode(
                        TimeZone.getDefault().getID(),
                        "UTF-8"
                );
                boolean skipped = false;
                for (int iteration = 0; iteration < MAX_BATCHES; iteration++) {
                    final List<MedicineAnswers.Answer> pending;
                    synchronized (MedicineStore.LOCK) {
                        // Each batch reads the unsent answers again, so answers recorded during an
                        // upload are picked up by a later batch.
                        pending = MedicineAnswers.unsent(store.answers());
                    }
                    if (pending.isEmpty()) {
                        break;
                    }
                    final MedicineHttp.Response response = MedicineHttp.post(
                            server,
                            "/device/medicines/answers" + query,
                            key,
                            MedicineAnswers.upload(pending),
                            connect,
                            read
                    );
                    if (response.code() == 401) {
                        return rejected(context, device);
                    }
                    // A 400 or 422 reply still lets the batch be marked sent, so refused answers
                    // are not posted again on every run. skipped later sets lastError to
                    // "answers-refused".
                    final boolean refused = response.code() == 400 || response.code() == 422;
                    if (!refused && !response.ok()) {
                        return failed(store, device, "http-" + response.code());
                    }
                    skipped |= refused;
                    // Only the ids that were uploaded are marked sent, so answers added while the
                    // request ran stay unsent.
                    final Set<Long> ids = new HashSet<>();
                    for (MedicineAnswers.Answer answer : pending) {
                        ids.add(answer.id());
                    }
                    synchronized (MedicineStore.LOCK) {
                        store.saveAnswers(MedicineAnswers.markSent(store.answers(), ids));
                    }
                }
                final MedicineHttp.Response plan = MedicineHttp.get(
                        server,
                        "/device/medicines/plan" + query + "&days=" + PLAN_DAYS,
                        key,
                        connect,
                        read
                );
                if (plan.code() == 401) {
                    return rejected(context, device);
                }
                if (!plan.ok()) {
                    return failed(store, device, "http-" + plan.code());
                }
                final JSONObject root = MedicineJson.object(plan.body());
                final JSONObject data = root == null ? null : MedicineJson.object(root, "data");
                // The reply must be a JSON object with a "data" object that MedicinePlanParser
                // accepts. Only that "data" part is stored.
                if (data == null || MedicinePlanParser.parse(data.toString()) == null) {
                    return failed(store, device, "bad-plan");
                }
                synchronized (MedicineStore.LOCK) {
                    // The configuration is checked again after the network calls. If it was
                    // cleared, or the device changed in the meantime, the fetched plan is dropped.
                    if (!store.configured()
                            || !device.equals(store.device())) {
                        return Outcome.NOT_CONFIGURED;
                    }
                    store.savePlan(data.toString(), System.currentTimeMillis());
                    if (skipped) {
                        store.prefs.edit()
                                .putString("lastError", "answers-refused")
                                .commit();
                    } else {
                        store.prefs.edit().remove("lastError").commit();
                    }
                }
                return Outcome.OK;
            } catch (IOException error) {
                // Any other runtime failure, such as an unexpected response shape, is recorded as
                // "failed".
                return quiet ? Outcome.FAILED : failed(store, device, "network");
            } catch (RuntimeException error) {
                return failed(store, device, "failed");
            }
        }
    }

    /** Like the plan, an error is written only for the device that the run started with. */
    private static Outcome failed(MedicineStore store, String device, String code) {
        synchronized (MedicineStore.LOCK) {
            if (!store.configured() || !device.equals(store.device())) {
                return Outcome.NOT_CONFIGURED;
            }
            store.prefs.edit().putString("lastError", code).commit();
        }
        return Outcome.FAILED;
    }

    /**
     * A 401 hands over to MedicineReminders.stop with the reason "key-rejected", and nothing is
     * written to lastError here. Only the device that was rejected is stopped, so a newly set-up
     * device is left alone.
     */
    private static Outcome rejected(Context context, String device) {
        synchronized (MedicineStore.LOCK) {
            if (device.equals(new MedicineStore(context).device())) {
                MedicineReminders.stop(context, "key-rejected");
            }
        }
        return Outcome.REJECTED;
    }
}
