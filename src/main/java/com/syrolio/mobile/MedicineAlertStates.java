/*
 * Converts the per-dose alert-state map to and from JSON and drops entries for old days. parse
 * tolerates a missing or unparsable document and absent fields by falling back to zero, false or
 * null. write emits the same field names that parse reads, so the two round-trip. prune filters on
 * the day held in the middle part of each key.
 */
package com.syrolio.mobile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON form of the per-dose alert states kept in the medicine store. */
final class MedicineAlertStates {
  /** Days of past state kept by {@link #prune}. */
  private static final int KEEP_DAYS = 2;

  private MedicineAlertStates() {}

  // ---- JSON ------------------------------------------------------------

  static Map<String, MedicineAlerts.State> parse(String json) {
    Map<String, MedicineAlerts.State> out = new HashMap<>();
    JSONObject root = MedicineJson.object(json);
    // An absent or unparsable document yields an empty map.
    if (root == null) return out;
    Iterator<String> keys = root.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject state = MedicineJson.object(root, key);
      // Entries whose value is not an object are skipped.
      if (state == null) continue;
      Double shown = MedicineJson.number(state, "shown");
      Double lastAt = MedicineJson.number(state, "lastAt");
      Double snoozedAt = MedicineJson.number(state, "snoozedAt");
      // Numbers are truncated to int or long. A negative shown count is clamped to 0, and an
      // absent or unknown kind becomes null.
      out.put(
          key,
          new MedicineAlerts.State(
              shown == null ? 0 : Math.max(0, shown.intValue()),
              lastAt == null ? 0L : lastAt.longValue(),
              snoozedAt == null ? 0L : snoozedAt.longValue(),
              MedicineJson.flag(state, "critical", false),
              kind(MedicineJson.string(state, "kind"))));
    }
    return out;
  }

  static String write(Map<String, MedicineAlerts.State> states) {
    JSONObject root = new JSONObject();
    try {
      for (Map.Entry<String, MedicineAlerts.State> entry : states.entrySet()) {
        MedicineAlerts.State state = entry.getValue();
        JSONObject out =
            new JSONObject()
                .put("shown", state.shown())
                .put("lastAt", state.lastAt())
                .put("snoozedAt", state.snoozedAt())
                .put("critical", state.critical());
        // A null kind is left out, and parse turns the missing field back into null.
        if (state.kind() != null) out.put("kind", state.kind().name());
        root.put(entry.getKey(), out);
      }
    } catch (JSONException ex) {
      // The checked JSONException from put is rethrown unchecked.
      throw new IllegalStateException(ex);
    }
    return root.toString();
  }

  /** Keeps only keys whose day is at most {@link #KEEP_DAYS} days before today. */
  static Map<String, MedicineAlerts.State> prune(
      Map<String, MedicineAlerts.State> states, String today) {
    // oldest is the day two days before today. Keys for that day or any later day survive.
    String oldest = MedicineClock.shift(today, -KEEP_DAYS);
    Map<String, MedicineAlerts.State> kept = new HashMap<>();
    for (Map.Entry<String, MedicineAlerts.State> entry : states.entrySet()) {
      String[] parts = entry.getKey().split("\\|");
      // Only keys with exactly three '|'-separated parts are kept, and their middle part is
      // compared as a string against oldest. Keys of any other shape are dropped.
      if (parts.length == 3 && parts[1].compareTo(oldest) >= 0) {
        kept.put(entry.getKey(), entry.getValue());
      }
    }
    return kept;
  }

  private static MedicineAlerts.Kind kind(String name) {
    for (MedicineAlerts.Kind kind : MedicineAlerts.Kind.values()) {
      if (kind.name().equals(name)) return kind;
    }
    // Unknown names map to null, the same as an absent kind.
    return null;
  }
}
