/*
 * Turns a server JSON response into an immutable AppointmentPlan.Plan, returning null rather than
 * throwing when any required field is missing, malformed or out of range. parse accepts the plan
 * either bare or wrapped in a "data" object and checks the date window and zone id. It then builds
 * issues, tasks, to-book issues and reminders through the private helpers. Those helpers throw on
 * bad input, so the single catch in parse turns any such failure into a null result.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppointmentPlanParser {
  private AppointmentPlanParser() {
  }

  /**
   * A null response, or any failure while reading it, gives null, so callers test only for null.
   */
  static AppointmentPlan.Plan parse(String response) {
    if (response == null) return null;
    try {
      JSONObject root = new JSONObject(response);
      // Both {"data":{...}} and the bare object are accepted; a "data" key whose value is not an
      // object throws and yields null.
      JSONObject data = root.has("data") ? root.getJSONObject("data") : root;
      LocalDate start = LocalDate.parse(data.getString("start"));
      LocalDate end = LocalDate.parse(data.getString("end"));
      // The window must span exactly 14 calendar days, with end 13 days after start, or the whole
      // plan is rejected.
      if (!end.equals(start.plusDays(13))) return null;
      // The resulting zone is discarded: the call only makes an unknown zone id throw, which
      // rejects the plan.
      ZoneId.of(data.getString("tz"));
      List<AppointmentPlan.Issue> issues = issues(data.getJSONArray("issues"));
      List<AppointmentPlan.Task> tasks = tasks(data.getJSONArray("tasks"));
      List<AppointmentPlan.Issue> book = issues(data.getJSONArray("to_book"));
      List<AppointmentPlan.Reminder> reminders = new ArrayList<>();
      JSONArray alarms = data.getJSONArray("reminders");
      for (int i = 0; i < alarms.length(); i++) {
        JSONObject item = alarms.getJSONObject(i);
        String kind = item.getString("kind");
        // An unknown kind rejects the whole plan instead of skipping just that reminder.
        if (!List.of("appointment", "booking", "after_visit").contains(kind)) return null;
        reminders.add(new AppointmentPlan.Reminder(
            item.getString("id"),
            kind,
            Instant.parse(item.getString("at")).toEpochMilli(),
            issue(item.getJSONObject("issue")),
            tasks(item.getJSONArray("tasks"))));
      }
      return new AppointmentPlan.Plan(start.toString(), end.toString(),
          List.copyOf(issues), List.copyOf(tasks), List.copyOf(book), List.copyOf(reminders));
    } catch (Exception error) {
      // This catches JSON errors, date and time parse errors and the IllegalArgumentException
      // thrown for an unknown issue state.
      return null;
    }
  }

  private static List<AppointmentPlan.Issue> issues(JSONArray array) throws Exception {
    List<AppointmentPlan.Issue> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) result.add(issue(array.getJSONObject(i)));
    return result;
  }

  private static AppointmentPlan.Issue issue(JSONObject item) throws Exception {
    String state = item.getString("state");
    if (!List.of("done", "ready", "not_ready", "cancelled", "to_book").contains(state))
      throw new IllegalArgumentException();
    String on = nullable(item, "scheduled_on");
    String time = nullable(item, "scheduled_time");
    // The date is parsed only to validate it; the original string is kept.
    if (!on.isEmpty()) LocalDate.parse(on);
    // The time is normalised through LocalTime, so "09:05:00" is stored as "09:05", because
    // toString drops zero seconds.
    if (!time.isEmpty()) time = LocalTime.parse(time).toString();
    return new AppointmentPlan.Issue(item.getLong("id"), item.getString("identifier"),
        item.getString("name"), on, time, state, item.getInt("before_done"),
        item.getInt("before_total"), item.optString("rough_when", ""), nullable(item, "phone"),
        nullable(item, "call_hours"), nullable(item, "call_until"));
  }

  private static List<AppointmentPlan.Task> tasks(JSONArray array) throws Exception {
    List<AppointmentPlan.Task> result = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      // Without a task_for object the task gets issue id 0 and an empty issue name.
      JSONObject issue = item.optJSONObject("task_for");
      String on = nullable(item, "scheduled_on");
      if (!on.isEmpty()) LocalDate.parse(on);
      // tickable defaults to true when the key is absent.
      result.add(new AppointmentPlan.Task(item.getLong("id"), item.getString("identifier"),
          item.getString("name"), on, item.getBoolean("done"), item.getString("phase"),
          issue == null ? 0 : issue.getLong("id"), issue == null ? "" : issue.getString("name"),
          item.optBoolean("tickable", true)));
    }
    return result;
  }

  private static String nullable(JSONObject object, String key) {
    // isNull is true both for a JSON null and for a missing key, so either case gives "" and never
    // null.
    return object.isNull(key) ? "" : object.optString(key, "");
  }
}
