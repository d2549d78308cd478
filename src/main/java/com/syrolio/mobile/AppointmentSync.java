/*
 * Uploads locally queued appointment answers in batches, then fetches the appointment plan, stores
 * it, clears the sent answers and records the sync time or an error code in the credentials'
 * preferences. Credentials are read under AppointmentStore.LOCK, the network calls run outside it,
 * and the lock is taken again to write results only after checking that the same device is still
 * configured.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppointmentSync {
    /**
     * Held for a whole run, so the periodic and immediate workers sync one at a time.
     */
    private static final Object RUNNING = new Object();

    enum Outcome {OK, FAILED, REJECTED, NOT_CONFIGURED}

    private AppointmentSync() {}

    /**
     * Returns NOT_CONFIGURED when credentials are missing or changed mid-run, REJECTED on any 401,
     * FAILED with a lastError code on other failures, else OK.
     */
    static Outcome run(Context context, int connectTimeout, int readTimeout) {
        synchronized (RUNNING) {
            MedicineStore credentials = AppointmentStore.credentials(context);
            AppointmentStore appointments = new AppointmentStore(context);
            String server; String device; String key;
            synchronized (AppointmentStore.LOCK) {
                if (!credentials.configured()) return Outcome.NOT_CONFIGURED;
                server = credentials.server(); device = credentials.device();
                try { key = credentials.key(); } catch (Exception _ignored) {
                    return failed(credentials, device, "key-unreadable");
                }
            }
            try {
                String query = "?tz=" + URLEncoder.encode(TimeZone.getDefault().getID(), StandardCharsets.UTF_8);
                boolean rejected = false; Set<String> sent = new HashSet<>();
                JSONArray pending;
                // Answers are copied under the lock so the network calls do not hold it; answers
                // queued later are not in sent and stay for the next run.
                synchronized (AppointmentStore.LOCK) { pending = appointments.answers(); }
                // Sends at most 100 answers per request: 250 pending answers go in batches
                // starting at 0, 100 and 200, sized 100, 100 and 50.
                for (int index = 0; index < pending.length(); index += 100) {
                    JSONArray batch = new JSONArray();
                    for (int row = index; row < Math.min(index + 100, pending.length()); row++) {
                        JSONObject answer = pending.getJSONObject(row);
                        JSONObject wire = new JSONObject(answer.toString());
                        wire.remove("local_until");
                        // Each id is added before posting, so a batch refused with 400 or 422 is
                        // still removed once the plan is saved, and lastError then reads
                        // answers-refused.
                        batch.put(wire); sent.add(answer.getString("request_id"));
                    }
                    AppointmentHttp.Response response = AppointmentHttp.post(server,
                            "/device/appointments/answers" + query, key,
                            new JSONObject().put("answers", batch), connectTimeout, readTimeout);
                    if (response.code() == 401) return rejected(context, device);
                    if (response.code() == 400 || response.code() == 422) { rejected = true; continue; }
                    if (!response.ok()) return failed(credentials, device, "http-" + response.code());
                    JSONArray results = new JSONObject(response.body()).getJSONObject("data")
                            .getJSONArray("results");
                    if (results.length() != batch.length()) return failed(credentials, device, "bad-answers");
                    for (int i = 0; i < results.length(); i++)
                        rejected |= !results.getJSONObject(i).getBoolean("ok");
                }
                AppointmentHttp.Response planResponse = AppointmentHttp.get(server,
                        "/device/appointments/plan" + query, key, connectTimeout, readTimeout);
                if (planResponse.code() == 401) return rejected(context, device);
                if (!planResponse.ok()) return failed(credentials, device, "http-" + planResponse.code());
                if (AppointmentPlanParser.parse(planResponse.body()) == null) return failed(credentials, device, "bad-plan");
                synchronized (AppointmentStore.LOCK) {
                    // Credentials may be cleared or replaced during the network calls; results
                    // belong to the device captured earlier, so they are dropped rather than
                    // written for another device.
                    if (!credentials.configured() || !device.equals(credentials.device()))
                        return Outcome.NOT_CONFIGURED;
                    appointments.plan(planResponse.body());
                    appointments.removeAnswers(sent);
                    credentials.prefs.edit().putLong("lastSyncAt", System.currentTimeMillis())
                            .putString("lastError", rejected ? "answers-refused" : null).commit();
                }
                return Outcome.OK;
            } catch (Exception network) {
                return failed(credentials, device, "network");
            }
        }
    }

    /** Like the results, an error is written only for the device that the run started with. */
    private static Outcome failed(MedicineStore credentials, String device, String error) {
        synchronized (AppointmentStore.LOCK) {
            if (!credentials.configured() || !device.equals(credentials.device())) return Outcome.NOT_CONFIGURED;
            credentials.prefs.edit().putString("lastError", error).commit();
        }
        return Outcome.FAILED;
    }

    /**
     * Stops reminders only if the rejected device is still the stored one, so a newly set-up
     * device is left alone.
     */
    private static Outcome rejected(Context context, String attemptedDevice) {
        synchronized (AppointmentStore.LOCK) {
            if (attemptedDevice.equals(AppointmentStore.credentials(context).device()))
                AppointmentReminders.stop(context, "key-rejected");
        }
        return Outcome.REJECTED;
    }
}
