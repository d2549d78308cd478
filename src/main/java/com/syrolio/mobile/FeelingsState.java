/*
 * Wraps the JSON root kept by FeelingsStore: the stored plan, the queue of pending presses, the
 * last press and a capped list mapping request ids to moment uuids. press() appends to the queue,
 * acknowledge() removes presses by request id and records the moment, and latest() chooses between
 * the server's latest feeling and the local last press. Mutations change root in place, so callers
 * must save the state afterwards.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeelingsState {
  private static final int KEPT_MOMENTS = 20;
  private final JSONObject root;

  FeelingsState(String json) {
    JSONObject loaded = MedicineJson.object(json);
    root = loaded == null ? new JSONObject() : loaded;
  }

  String json() { return root.toString(); }
  JSONObject plan() { return root.optJSONObject("plan"); }

  void plan(JSONObject value) throws Exception {
    // Parsing first checks the plan, and any error throws before root changes; only these three
    // keys are stored.
    FeelingsPlan.feelings(value);
    FeelingsPlan.reminders(value);
    FeelingsLatest.Moment.parse(value.optJSONObject("latest_feeling"));
    root.put("plan", new JSONObject().put("feelings", value.getJSONArray("feelings"))
      .put("feelings_reminders", value.getJSONArray("feelings_reminders"))
      .put("latest_feeling", value.opt("latest_feeling")));
    JSONObject last = root.optJSONObject("last");
    // An old last entry that already has a moment uuid is dropped once a new plan is stored, while
    // an unacknowledged one stays.
    if (last != null && last.has("moment_uuid")) root.remove("last");
  }

  List<FeelingsPlan.Feeling> feelings() {
    // A missing or invalid plan gives an empty list instead of throwing.
    try { return FeelingsPlan.feelings(plan()); } catch (Exception ignored) { return Collections.emptyList(); }
  }

  List<FeelingsPlan.Reminder> reminders() {
    try { return FeelingsPlan.reminders(plan()); } catch (Exception ignored) { return Collections.emptyList(); }
  }

  JSONArray pending() {
    // When present, the stored array itself is returned, so adding to it changes the state.
    JSONArray value = root.optJSONArray("pending");
    return value == null ? new JSONArray() : value;
  }

  void press(FeelingsPlan.Feeling feeling, String request, long now) throws Exception {
    JSONObject pressed = new JSONObject()
      .put("request_id", request)
      .put("feeling_uuid", feeling.uuid())
      .put("at", Instant.ofEpochMilli(now).toString())
      .put("name", feeling.name())
      .put("icon", feeling.icon())
      .put("colour", feeling.colour());
    JSONArray pending = pending();
    pending.put(pressed);
    // last is a separate copy, so the moment uuid later added to last does not change the pending
    // entry.
    root.put("pending", pending).put("last", new JSONObject(pressed.toString()));
  }

  static JSONObject request(JSONObject press) throws Exception {
    // Only the request id, feeling uuid and time are kept; the display fields stay out.
    return new JSONObject().put("request_id", press.getString("request_id"))
      .put("feeling_uuid", press.getString("feeling_uuid"))
      .put("at", press.getString("at"));
  }

  void acknowledge(JSONObject result) throws Exception {
    String request = result.getString("request_id");
    String moment = result.getJSONObject("moment").getString("uuid");
    JSONArray pending = new JSONArray();
    // Every pending press with the matching request id is dropped, duplicates included, and the
    // filtered array then replaces the queue.
    for (int i = 0; i < pending().length(); i++) {
      JSONObject press = pending().getJSONObject(i);
      if (!press.getString("request_id").equals(request)) pending.put(press);
    }
    root.put("pending", pending);
    JSONArray kept = root.optJSONArray("moments");
    if (kept == null) kept = new JSONArray();
    JSONArray retained = new JSONArray();
    // At most 19 of the newest entries are copied before the new one is added, capping the list at
    // 20; with 20 stored, copying starts at index 1.
    for (int i = Math.max(0, kept.length() - (KEPT_MOMENTS - 1)); i < kept.length(); i++) {
      retained.put(kept.get(i));
    }
    retained.put(new JSONObject().put("request_id", request).put("moment_uuid", moment));
    root.put("moments", retained);
    JSONObject last = root.optJSONObject("last");
    // last gets the moment uuid only when it is the press being acknowledged.
    if (last != null && last.getString("request_id").equals(request)) last.put("moment_uuid", moment);
  }

  String moment(String request) {
    JSONArray kept = root.optJSONArray("moments");
    for (int i = 0; kept != null && i < kept.length(); i++) {
      JSONObject value = kept.optJSONObject(i);
      // The first matching entry wins; when nothing matches, the result is "".
      if (value != null && request.equals(value.optString("request_id"))) return value.optString("moment_uuid", "");
    }
    return "";
  }

  JSONObject press(String request) {
    for (int i = 0; i < pending().length(); i++) {
      JSONObject value = pending().optJSONObject(i);
      if (value != null && request.equals(value.optString("request_id"))) return value;
    }
    return null;
  }

  FeelingsLatest.Moment latest(long now, ZoneId zone) {
    try {
      // Any parse error in either moment gives null.
      return FeelingsLatest.choose(FeelingsLatest.Moment.parse(plan() == null ? null : plan().optJSONObject("latest_feeling")),
        FeelingsLatest.Moment.parse(root.optJSONObject("last")), now, zone);
    } catch (Exception ignored) {
      return null;
    }
  }
}
