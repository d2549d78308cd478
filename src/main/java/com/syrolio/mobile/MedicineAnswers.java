/*
 * The queue of dose answers recorded on the phone. Each answer is kept as JSON in the store until
 * it has been uploaded and a fresh plan has come back; unsent answers go to the server in batches
 * of at most 100 as {"answers":[...]}.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MedicineAnswers {
  private static final int BATCH = 100;

  record Answer(long id, String uuid, String day, String time, String status, long at, boolean sent) {
    String key() {
      return MedicinePlan.Dose.key(uuid, day, time);
    }
  }

  private MedicineAnswers() {
  }

  /** The stored answers as a mutable list; empty for null or unreadable JSON. */
  static List<Answer> parse(String json) {
    List<Answer> out = new ArrayList<>();
    if (json == null) return out;
    try {
      JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i++) {
        JSONObject row = array.getJSONObject(i);
        out.add(new Answer(row.getLong("id"), row.getString("uuid"), row.getString("day"),
            row.getString("time"), row.getString("status"), row.getLong("at"), row.optBoolean("sent")));
      }
      return out;
    } catch (JSONException error) {
      return new ArrayList<>();
    }
  }

  static String write(List<Answer> answers) {
    JSONArray array = new JSONArray();
    try {
      for (Answer answer : answers) {
        array.put(new JSONObject()
            .put("id", answer.id())
            .put("uuid", answer.uuid())
            .put("day", answer.day())
            .put("time", answer.time())
            .put("status", answer.status())
            .put("at", answer.at())
            .put("sent", answer.sent()));
      }
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
    return array.toString();
  }

  /** The oldest unsent answers, one batch at most. */
  static List<Answer> unsent(List<Answer> answers) {
    List<Answer> out = new ArrayList<>();
    for (Answer answer : answers) {
      if (!answer.sent() && out.size() < BATCH) out.add(answer);
    }
    return out;
  }

  static JSONObject upload(List<Answer> answers) {
    JSONArray rows = new JSONArray();
    try {
      for (Answer answer : answers) {
        rows.put(new JSONObject()
            .put("request_id", String.valueOf(answer.id()))
            .put("medicine_uuid", answer.uuid())
            .put("day", answer.day())
            .put("time", answer.time())
            .put("status", answer.status())
            .put("at", MedicineClock.iso(answer.at())));
      }
      return new JSONObject().put("answers", rows);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  static List<Answer> markSent(List<Answer> answers, Set<Long> ids) {
    List<Answer> out = new ArrayList<>();
    for (Answer answer : answers) {
      out.add(ids.contains(answer.id())
          ? new Answer(answer.id(), answer.uuid(), answer.day(), answer.time(), answer.status(), answer.at(), true)
          : answer);
    }
    return out;
  }

  /**
   * After a fresh plan the sent answers are in it (or were refused), so only the unsent ones are
   * kept, to be merged over the plan until they are uploaded.
   */
  static List<Answer> afterPlan(List<Answer> answers, long now) {
    List<Answer> out = new ArrayList<>();
    for (Answer answer : answers) {
      if (!answer.sent()) out.add(answer);
    }
    return out;
  }
}
