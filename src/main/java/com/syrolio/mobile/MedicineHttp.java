/*
 * Sends GET or POST requests to paths under the fixed "/api/v1/health" prefix of a base URL, with
 * a device token header and caller-chosen timeouts. Both entry points go through send, which
 * writes an optional UTF-8 JSON body, reads the status and reads the body only on 2xx. Each call
 * opens its own connection and disconnects it before returning. An over-long body or an I/O
 * failure is raised to the caller as IOException.
 */
package com.syrolio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Minimal JSON client for the issues API, authenticated with the device token.
final class MedicineHttp {
    /**
     * Cap on a response body, 2 MiB (2,097,152 bytes), enforced chunk by chunk in read.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;

    /** A finished attempt: the HTTP code and body (empty unless the code is 2xx). */
    record Response(int code, String body) {
        /**
         * True for any code from 200 through 299.
         */
        boolean ok() { return code >= 200 && code < 300; }
    }

    private MedicineHttp() {}

    static Response get(String base, String path, String token, int connectMs, int readMs)
            throws IOException {
        return send("GET", base, path, token, null, connectMs, readMs);
    }

    static Response post(String base, String path, String token, JSONObject body,
                         int connectMs, int readMs) throws IOException {
        return send("POST", base, path, token, body.toString().getBytes(StandardCharsets.UTF_8),
                connectMs, readMs);
    }

    private static Response send(String method, String base, String path, String token,
                                 byte[] body, int connectMs, int readMs) throws IOException {
        // The path is appended directly after the prefix, so an empty path targets the prefix
        // itself.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(base + "/api/v1/health" + path).openConnection();
        connection.setInstanceFollowRedirects(false); // the token never follows a redirect
        connection.setConnectTimeout(connectMs); // explicit budgets, so a dead host can't hang the caller
        connection.setReadTimeout(readMs);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Device " + token);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length); // streams the body without buffering it again
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Sending and reading the status happen here; a non-2xx code returns an empty body
            // without reading the error stream.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new Response(code, "");
            }
            try (InputStream in = connection.getInputStream()) {
                return new Response(code, read(in));
            }
        } finally {
            // Runs on every exit, including exceptions, so no connection is left open.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            // The check runs before copying: with 2,095,000 bytes held and 8,192 more read,
            // 2,103,192 exceeds the cap and the read fails, while a body of exactly 2,097,152
            // bytes is accepted.
            if (out.size() + n > MAX_BODY) {
                throw new IOException("Response too large");
            }
            out.write(buffer, 0, n);
        }
        // Decoding once, at the end, keeps a multi-byte character split across two chunks intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
