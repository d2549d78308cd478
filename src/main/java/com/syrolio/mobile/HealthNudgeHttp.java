/*
 * Sends authenticated nudge requests to the device server and unwraps the "data" field of the JSON
 * reply, and resolve builds on request to fetch one nudge by id. A missing device key and any
 * non-ok status both surface as a Failure carrying a status code, so callers can tell a 401 apart
 * from other errors.
 */
package com.syrolio.mobile;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONObject;

final class HealthNudgeHttp {
    private HealthNudgeHttp() {
    }

    /**
     * A null body selects GET and any other body is POSTed as JSON. The result is the raw "data"
     * value, which may be JSONObject.NULL.
     */
    static Object request(HealthNudgeStore store, String endpoint, JSONObject body) throws Exception {
        String key = store.device.key();
        if (key == null) throw new Failure(401);
        // The device time zone goes on the query string, joined with "&" when the endpoint already
        // has one, so "resolve?id=a" becomes "resolve?id=a&tz=…".
        String suffix = (endpoint.contains("?") ? "&" : "?") + "tz=" +
                URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
        MedicineHttp.Response response = body == null
                ? MedicineHttp.get(store.device.server(), "/device/nudges/" + endpoint + suffix, key, 2000, 3000)
                : MedicineHttp.post(store.device.server(), "/device/nudges/" + endpoint + suffix, key, body, 2000, 3000);
        if (!response.ok()) throw new Failure(response.code());
        JSONObject envelope = MedicineJson.object(response.body());
        // A reply without "data" is an IOException, not a Failure, so it carries no status code.
        if (envelope == null || !envelope.has("data")) throw new IOException("Invalid nudge response");
        return envelope.get("data");
    }

    static HealthNudge resolve(HealthNudgeStore store, String id) throws Exception {
        Object value = request(store, "resolve?id=" + URLEncoder.encode(id, "UTF-8"), null);
        // A JSON null "data" means the server has no such nudge, and the caller gets null rather
        // than an exception.
        if (value == JSONObject.NULL) return null;
        HealthNudge nudge = value instanceof JSONObject ? HealthNudge.parse((JSONObject) value) : null;
        if (nudge == null) throw new IOException("Invalid nudge");
        return nudge;
    }

    static final class Failure extends Exception {
        final int code;

        Failure(int code) {this.code = code;}
    }
}
