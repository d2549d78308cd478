/*
 * Reads JSON without throwing. Parse failures and missing or wrongly typed members come back as
 * null, an empty array or a fallback the caller gives. Callers test the result instead of catching
 * JSONException.
 */
package com.syrolio.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MedicineJson {
    private MedicineJson() {
    }

    static JSONObject object(String raw) {
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException ignored) {
            return null;
        }
    }

    static JSONArray array(String raw) {
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * An explicit JSON null is stored as JSONObject.NULL, which is not a String, so it also yields
     * null.
     */
    static String string(JSONObject value, String name) {
        Object at = value.opt(name);
        return at instanceof String ? (String) at : null;
    }

    /**
     * Any numeric type widens to double, so an integer 2 comes back as 2.0.
     */
    static Double number(JSONObject value, String name) {
        Object at = value.opt(name);
        return at instanceof Number ? ((Number) at).doubleValue() : null;
    }

    /**
     * Only a real Boolean counts; a string such as "true" gets the fallback.
     */
    static boolean flag(JSONObject value, String name, boolean fallback) {
        Object at = value.opt(name);
        return at instanceof Boolean ? (Boolean) at : fallback;
    }

    static JSONObject object(JSONObject value, String name) {
        Object at = value.opt(name);
        return at instanceof JSONObject ? (JSONObject) at : null;
    }

    static JSONArray array(JSONObject value, String name) {
        Object at = value.opt(name);
        return at instanceof JSONArray ? (JSONArray) at : new JSONArray();
    }

    static JSONObject object(JSONArray value, int index) {
        Object at = value.opt(index);
        return at instanceof JSONObject ? (JSONObject) at : null;
    }
}
