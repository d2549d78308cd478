/*
 * Parses the stored plan JSON into checked feeling and reminder records, sorts feelings for
 * display, decides when a reminder is due and builds the reminder's text. Each list parser stops
 * on the first bad entry, so one malformed item fails the whole list rather than giving a partial
 * one. Reminders keep their source JSON, so text() can read extra fields such as nothing_kept and
 * gap_part. Both due() and clock() take a zone, so the day compared and the hour shown follow that
 * zone.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeelingsPlan {
  record Feeling(String uuid, String name, String icon, String colour, int order) {
    static Feeling parse(JSONObject value) throws Exception {
      String uuid = value.getString("uuid");
      // The parsed UUID is thrown away; this call only rejects a malformed uuid by throwing, and
      // the original string is kept.
      UUID.fromString(uuid);
      // isNull is true both for a missing key and for a JSON null, so either one gives a null
      // colour.
      return new Feeling(uuid, value.getString("name"), value.getString("icon"),
        value.isNull("colour") ? null : value.optString("colour"), value.getInt("order"));
    }
  }

  record Reminder(String id, String kind, long at, String path, String name, JSONObject source) {
    static Reminder parse(JSONObject value) throws Exception {
      String kind = value.getString("kind");
      String path = value.getString("path");
      // kind and path must each be one of these fixed values, and any other value throws, which
      // makes reminders() fail for the whole plan.
      if (!List.of("draw_day", "day_overall", "level").contains(kind)
        || !List.of("/health/feelings", "/health/feelings/move", "/health/feelings/draw")
          .contains(path)) {
        throw new IllegalArgumentException("Invalid feelings reminder");
      }
      return new Reminder(value.getString("id"), kind,
        Instant.parse(value.getString("at")).toEpochMilli(), path, value.getString("name"), value);
    }

    String text(ZoneId zone) {
      if (kind.equals("draw_day")) {
        if (source.optBoolean("nothing_kept")) {
          return "Nothing kept today yet. Draw the day?";
        }
        // A missing line_stops_at gives "", and org.json's optString turns a JSON null into the
        // text "null"; both mean there is no stop time, and the first sentence is left out.
        String stops = source.optString("line_stops_at", "");
        String part = source.optString("gap_part", "day");
        long at = stops.isEmpty() || stops.equals("null") ? 0L : Instant.parse(stops).toEpochMilli();
        // With gap_part "evening" and no stop time this gives "Draw the evening?"; with a stop
        // time, a prefix such as "Today's line stops at 14:30. " comes first.
        return (stops.isEmpty() || stops.equals("null") ? "" : "Today's line stops at "
          + clock(at, zone) + ". ") + "Draw the " + part + "?";
      }
      // Any kind that is neither draw_day nor level, which leaves day_overall, gets the overall
      // question.
      return kind.equals("level") ? "Where is " + name + " now?" : "How was today overall?";
    }
  }

  private FeelingsPlan() {}

  static List<Feeling> feelings(JSONObject plan) throws Exception {
    JSONArray values = plan.getJSONArray("feelings");
    List<Feeling> result = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) {
      result.add(Feeling.parse(values.getJSONObject(i)));
    }
    // Feelings sort by order, then name, then uuid, so entries with equal order still come out in
    // a fixed sequence.
    result.sort(Comparator.comparingInt(Feeling::order).thenComparing(Feeling::name)
      .thenComparing(Feeling::uuid));
    return List.copyOf(result);
  }

  static List<Reminder> reminders(JSONObject plan) throws Exception {
    JSONArray values = plan.getJSONArray("feelings_reminders");
    List<Reminder> result = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) {
      result.add(Reminder.parse(values.getJSONObject(i)));
    }
    return List.copyOf(result);
  }

  /**
   * A reminder is due only once its time has passed and it falls on the same calendar date as now
   * in the zone; one set for 23:00 yesterday is not due at 08:00 today.
   */
  static boolean due(Reminder reminder, long now, ZoneId zone) {
    return reminder.at <= now && Instant.ofEpochMilli(reminder.at).atZone(zone).toLocalDate()
      .equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate());
  }

  /**
   * Locale.ROOT with HH:mm gives a 24-hour clock such as 14:05.
   */
  static String clock(long millis, ZoneId zone) {
    return DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(zone)
      .format(Instant.ofEpochMilli(millis));
  }
}
