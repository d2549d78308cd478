/*
 * Keeps the feeling icons as PNG data URLs in one JSON object in preferences, keyed by ref.
 * replace validates a whole batch and swaps it in, and read decodes a single icon back into a
 * bitmap.
 */
package com.syrolio.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeelingsIcons {
    private static final String PREFIX = "data:image/png;base64,";

    private FeelingsIcons() {
    }

    /**
     * Each item is checked before anything is written, so one bad item throws and leaves the
     * stored icons unchanged. Refs missing from the new array are dropped, and a repeated ref
     * keeps its last png.
     */
    static void replace(FeelingsStore store, JSONArray icons) throws Exception {
        if (icons == null) throw new IllegalArgumentException();
        JSONObject stored = new JSONObject();
        for (int index = 0; index < icons.length(); index++) {
            JSONObject item = icons.getJSONObject(index);
            String ref = item.getString("ref");
            String png = item.getString("png");
            // A ref is at most 80 characters and is "icon:", "emoji:" or "custom:" followed by at
            // least one character. The data URL is at most 65,536 characters.
            if (ref.length() > 80
                || !ref.matches("(icon|emoji|custom):.+")
                || !png.startsWith(PREFIX)
                || png.length() > 65_536) {
                throw new IllegalArgumentException();
            }
            Bitmap bitmap = decode(png);
            if (bitmap == null
                || bitmap.getWidth() != 96
                || bitmap.getHeight() != 96) {
                throw new IllegalArgumentException();
            }
            stored.put(ref, png);
        }
        // commit writes synchronously and returns false when the write fails.
        if (!store.device.prefs.edit()
            .putString("icons", stored.toString()).commit()) {
            throw new IOException();
        }
    }

    static Bitmap read(FeelingsStore store, String ref) {
        try {
            String png = new JSONObject(
                store.device.prefs.getString("icons", "{}")
            ).optString(ref);
            // optString gives "" for an unknown ref, which fails this check and makes read return
            // null.
            if (png.startsWith(PREFIX)) return decode(png);
        } catch (Exception ignored) {
            // A missing or malformed icon reads as no icon.
        }
        return null;
    }

    private static Bitmap decode(String png) {
        byte[] bytes = Base64.decode(png.substring(PREFIX.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
