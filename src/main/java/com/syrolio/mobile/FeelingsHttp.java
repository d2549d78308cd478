/*
 * Makes feelings API calls through the shared MedicineHttp helpers. connection reads the device's
 * server, key and id. request adds the device time zone, sends a GET or a POST, and returns the
 * response's "data" value.
 */
package com.syrolio.mobile;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONObject;

final class FeelingsHttp {
    private FeelingsHttp() {
    }

    static Connection connection(FeelingsStore store) throws Exception {
        String key = store.device.key();
        // A missing key is reported as a 401 Failure, the same as a key the server rejects.
        if (key == null) throw new Failure(401);
        return new Connection(store.device.server(), key, store.device.device());
    }

    static Object request(Connection connection, String path, JSONObject body)
        throws Exception {
        String zone = "tz=" + URLEncoder.encode(
            TimeZone.getDefault().getID(), "UTF-8"
        );
        // For example, "/moments" becomes "/moments?tz=Europe%2FLondon", while a path that already
        // has a query gets "&tz=…" instead.
        String full = path + (path.contains("?") ? "&" : "?") + zone;
        MedicineHttp.Response response = body == null
            ? MedicineHttp.get(
                connection.server(), full, connection.key(), 2_000, 3_000
            )
            : MedicineHttp.post(
                connection.server(), full, connection.key(), body, 2_000, 3_000
            );
        // A non-success status becomes a Failure carrying that code, whereas a body without "data"
        // becomes an IOException.
        if (!response.ok()) throw new Failure(response.code());
        JSONObject json = MedicineJson.object(response.body());
        if (json == null || !json.has("data")) {
            throw new IOException("Invalid feelings response");
        }
        return json.get("data");
    }

    record Connection(String server, String key, String device) {
    }

    static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }
}
