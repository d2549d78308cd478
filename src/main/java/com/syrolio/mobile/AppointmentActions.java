/*
 * Static helpers for appointment reminders. answer builds the JSON a notification action queues;
 * tomorrow and questionAt compute the times involved.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONObject;

final class AppointmentActions {
    private AppointmentActions() {}

    /**
     * Each call gets a fresh request_id, and "at" is written as an ISO-8601 UTC instant. A tick
     * records only done; every other action records reminder_id and local_until instead.
     */
    static JSONObject answer(long issue, String action, boolean done, String reminder,
                             long at, long localUntil) {
        try {
            JSONObject value = new JSONObject()
                .put("request_id", UUID.randomUUID().toString())
                .put("issue_id", issue)
                .put("action", action)
                .put("at", Instant.ofEpochMilli(at).toString());
            if ("tick".equals(action)) return value.put("done", done);
            return value.put("reminder_id", reminder)
                .put("local_until", localUntil);
        } catch (Exception error) {
            // JSON errors are rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Keeps the reminder's local clock time and moves it to the day after now. A reminder at 08:30
     * answered at any time on day D gives 08:30 on day D+1 in the given zone.
     */
    static long tomorrow(long reminderAt, long now, ZoneId zone) {
        LocalTime time = Instant.ofEpochMilli(reminderAt).atZone(zone).toLocalTime();
        return Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
            .atTime(time).atZone(zone).toInstant().toEpochMilli();
    }

    static long questionAt(long fireAt) {
        // Ten minutes after the given time, in epoch milliseconds.
        return fireAt + 10 * 60_000L;
    }
}
