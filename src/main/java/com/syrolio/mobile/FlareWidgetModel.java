/*
 * Turns one widget symptom entry into display rows: one for each ongoing flare, then one for each
 * item of each treatment alert due today. Treatment rows carry the alert and remedy that
 * FlareReceiver.answer matches a press against.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class FlareWidgetModel {
  /**
   * For flare rows, alert and remedy are null and done is false.
   */
  record Row(
      String name,
      String detail,
      String path,
      FlarePlan.Alert alert,
      String remedy,
      boolean done) {}

  static List<Row> rows(JSONObject selected) {
    return rows(selected, System.currentTimeMillis(), ZoneId.systemDefault());
  }

  /**
   * now and zone are parameters, so the day count and the today filter can be computed for a fixed
   * moment.
   */
  static List<Row> rows(JSONObject selected, long nowMillis, ZoneId zone) {
    var rows = new ArrayList<Row>();
    if (selected == null) return rows;
    var symptom = selected.optString("symptom_uuid");
    var flares = selected.optJSONArray("flares");
    if (flares == null || flares.length() == 0) return rows;
    for (var i = 0; i < flares.length(); i++) {
      var flare = flares.optJSONObject(i);
      var day = flare.optInt("day");
      // With a start time, the day is the number of calendar days from the start in the zone, plus
      // one; otherwise the stored day is used. Example: a start at 23:30 yesterday and now at
      // 00:10 gives Day 2.
      if (flare.has("started_at")) {
        day = (int)
                ChronoUnit.DAYS.between(
                    Instant.parse(flare.optString("started_at"))
                        .atZone(zone)
                        .toLocalDate(),
                    Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate())
                + 1;
      }
      rows.add(new Row(
          flare.optString("name"),
          "Day " + day,
          "symptoms/" + symptom + "/episodes/" + flare.optString("episode_uuid"),
          null,
          null,
          false));
    }
    var treatments = selected.optJSONArray("treatments");
    for (var i = 0; treatments != null && i < treatments.length(); i++) {
      var alert = FlarePlan.alert(treatments.optJSONObject(i));
      // Treatments whose alert time falls on a different local date than now are skipped.
      if (!Instant.ofEpochMilli(alert.at()).atZone(zone).toLocalDate()
              .equals(Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate())) continue;
      for (var item : alert.items()) {
        rows.add(new Row(
            item.name(), item.time(), alert.path().substring(1), alert, item.uuid(), item.done()));
      }
    }
    // The full result is returned as an unmodifiable copy; the early returns above give a mutable
    // empty list.
    return List.copyOf(rows);
  }
}
