/*
 * Decides which feeling moment counts as today's and when today ends. choose drops a saved or
 * pending moment from an earlier day, and prefers the pending one only when it is strictly newer.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONObject;

final class FeelingsLatest {
    private FeelingsLatest() {
    }

    static boolean today(long at, long now, ZoneId zone) {
        return Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
            .equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate());
    }

    static Moment choose(Moment latest, Moment pending, long now, ZoneId zone) {
        if (latest != null && !today(latest.at(), now, zone)) latest = null;
        if (pending != null && !today(pending.at(), now, zone)) pending = null;
        if (pending != null && (latest == null || pending.at() > latest.at())) {
            return pending;
        }
        return latest;
    }

    static long midnight(long now, ZoneId zone) {
        // Gives the start of the next local day, so 21:15 gives the following 00:00. atStartOfDay
        // moves to the first valid time when a clock change skips midnight.
        return Instant.ofEpochMilli(now).atZone(zone)
            .toLocalDate().plusDays(1).atStartOfDay(zone)
            .toInstant().toEpochMilli();
    }

    record Moment(String uuid, FeelingsPlan.Feeling feeling, long at) {
        static Moment parse(JSONObject json) throws Exception {
            if (json == null) return null;
            // feeling_uuid, name and at are required, and at must be an ISO instant such as
            // "…T08:30:00Z". A missing or null colour becomes null, which colour() shows as
            // neutral.
            return new Moment(
                json.optString("moment_uuid", ""),
                new FeelingsPlan.Feeling(
                    json.getString("feeling_uuid"), json.getString("name"),
                    json.optString("icon", "icon:circle"),
                    json.isNull("colour") ? null : json.optString("colour"), 0
                ), Instant.parse(json.getString("at")).toEpochMilli()
            );
        }
    }
}
