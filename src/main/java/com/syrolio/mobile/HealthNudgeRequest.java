/*
 * Builds the JSON body for a nudge answer and checks whether a stored pending answer matches a new
 * one. A "container:<n>" action is sent as action "container" with a numeric container_index, and
 * matches reverses that mapping when comparing.
 */
package com.syrolio.mobile;

import org.json.JSONObject;

final class HealthNudgeRequest {
    private HealthNudgeRequest() {
    }

    static JSONObject create(String requestId, String id, String token, String action, String option) throws Exception {
        JSONObject body = new JSONObject()
                .put("request_id", requestId)
                .put("id", id)
                .put("token", token)
                .put("action", action);
        if (option != null) body.put("remedy_uuid", option);
        // For example, "container:2" becomes action "container" with container_index 2. A
        // non-numeric suffix makes parseInt throw.
        if (action.startsWith("container:")) {
            body.put("action", "container");
            body.put("container_index", Integer.parseInt(action.substring("container:".length())));
        }
        return body;
    }

    /**
     * Returns false when pending or action is null. token must not be null, and a null option
     * matches only a pending answer with no remedy_uuid.
     */
    static boolean matches(JSONObject pending, String token, String action, String option) {
        if (pending == null || action == null || !token.equals(pending.optString("token"))) return false;
        String expectedOption = option == null ? "" : option;
        if (!expectedOption.equals(pending.optString("remedy_uuid", ""))) return false;
        if (action.startsWith("container:")) {
            // Rebuilds "container:<index>" from the stored fields, with -1 for a missing index,
            // and compares the strings.
            return pending.optString("action").equals("container") &&
                    action.equals("container:" + pending.optInt("container_index", -1));
        }
        return action.equals(pending.optString("action"));
    }
}
