/*
 * Persists reminder state as a single JSON object: the raw plan text, queued answers, fired
 * reminder keys and pending questions. Each mutation reads the whole object, changes one field and
 * writes it back, so concurrent writers can overwrite each other; LOCK is the shared monitor for
 * that. Credentials are kept apart in a MedicineStore, so clear here leaves them intact. snapshot
 * rebuilds the effective plan by laying queued answers and questions over the parsed plan.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppointmentStore {
  /**
   * Abstracts the single string the store keeps; the second constructor takes any implementation.
   */
  interface Storage {
    String read();
    void write(String value);
  }

  private final Storage storage;

  AppointmentStore(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences("appointment-state", Context.MODE_PRIVATE);
    storage = new Storage() {
      @Override public String read() { return prefs.getString("state", "{}"); }
      @Override public void write(String value) {
        // commit writes synchronously, and a false result becomes an exception, so a failed save
        // is never mistaken for a stored one.
        if (!prefs.edit().putString("state", value).commit())
          throw new IllegalStateException("Could not save appointments");
      }
    };
  }

  AppointmentStore(Storage storage) { this.storage = storage; }

  static final Object LOCK = new Object();

  static MedicineStore credentials(Context context) {
    return new MedicineStore(context, "appointment-reminders", "syrolio-issues-device");
  }
  private JSONObject read() {
    // Unreadable state is treated as an empty object, so the plan, answers, fired keys and
    // questions all read as absent.
    try { return new JSONObject(storage.read()); }
    catch (Exception error) { return new JSONObject(); }
  }

  private void save(JSONObject value) { storage.write(value.toString()); }

  private static void put(JSONObject value, String name, Object field) {
    // The checked JSONException is rethrown unchecked.
    try { value.put(name, field); } catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  void clear() { storage.write("{}"); }

  String rawPlan() { return read().optString("plan", null); }

  void plan(String plan) {
    // Only a plan that parses is stored; the raw text is kept and parsed again on every snapshot.
    if (AppointmentPlanParser.parse(plan) == null) throw new IllegalArgumentException("bad-plan");
    JSONObject store = read();
    put(store, "plan", plan);
    save(store);
  }

  JSONArray answers() {
    JSONArray value = read().optJSONArray("answers");
    return value == null ? new JSONArray() : value;
  }

  void enqueue(JSONObject answer) {
    JSONObject store = read();
    JSONArray answers = answers();
    answers.put(answer);
    put(store, "answers", answers);
    save(store);
  }

  void removeAnswers(Set<String> requestIds) {
    JSONObject store = read();
    JSONArray answers = new JSONArray();
    JSONArray current = answers();
    for (int i = 0; i < current.length(); i += 1) {
      JSONObject answer = current.optJSONObject(i);
      // Entries that are not objects are dropped, and an entry without request_id is compared as
      // "".
      if (answer != null && !requestIds.contains(answer.optString("request_id"))) answers.put(answer);
    }
    put(store, "answers", answers);
    save(store);
  }

  Set<String> fired() {
    Set<String> result = new HashSet<>();
    JSONArray list = read().optJSONArray("fired");
    if (list != null) for (int i = 0; i < list.length(); i += 1) result.add(list.optString(i));
    return result;
  }

  /**
   * Adds the given keys, then keeps only keys of reminders in the current snapshot. Keys from
   * replaced plans are therefore dropped, while question reminders, which snapshot includes, keep
   * theirs.
   */
  void markFired(List<AppointmentPlan.Reminder> reminders) {
    JSONObject store = read();
    Set<String> fired = fired();
    for (AppointmentPlan.Reminder reminder : reminders) fired.add(reminder.key());
    Set<String> current = new HashSet<>();
    for (AppointmentPlan.Reminder reminder : snapshot().reminders()) current.add(reminder.key());
    fired.retainAll(current);
    put(store, "fired", new JSONArray(fired));
    save(store);
  }

  void question(String reminderId, long until) {
    JSONObject store = read();
    JSONObject questions = store.optJSONObject("questions");
    if (questions == null) questions = new JSONObject();
    // A later call for the same reminder id overwrites the earlier time.
    put(questions, reminderId, until);
    put(store, "questions", questions);
    save(store);
  }

  void clearQuestion(String reminderId) {
    JSONObject store = read();
    JSONObject questions = store.optJSONObject("questions");
    if (questions != null) {
      questions.remove(reminderId);
      put(store, "questions", questions);
      save(store);
    }
  }

  AppointmentPlan.Plan snapshot() {
    AppointmentPlan.Plan base = AppointmentPlanParser.parse(rawPlan());
    if (base == null) return AppointmentPlan.Plan.empty();

    JSONArray answers = answers();
    List<AppointmentPlan.Task> tasks = new ArrayList<>(base.tasks());
    List<AppointmentPlan.Reminder> reminders = new ArrayList<>(base.reminders());
    for (int i = 0; i < answers.length(); i++) {
      JSONObject answer = answers.optJSONObject(i);
      if (answer == null) continue;
      // A "tick" sets done on tasks whose id equals the answer's issue_id, both in the plan's task
      // list and inside each reminder. Tasks that end up done are removed from reminders. Answers
      // are applied in queue order, so a later tick wins.
      if ("tick".equals(answer.optString("action"))) {
        long issue = answer.optLong("issue_id");
        boolean done = answer.optBoolean("done");
        tasks.replaceAll(task -> task.id() == issue ? task.tick(done) : task);
        reminders.replaceAll(reminder -> new AppointmentPlan.Reminder(
            reminder.id(), reminder.kind(), reminder.at(), reminder.issue(),
            reminder.tasks().stream()
                .map(task -> task.id() == issue ? task.tick(done) : task)
                .filter(task -> !task.done())
                .toList()));
      } else {
        // Any other answer moves the reminder with that id to local_until; a missing or
        // non-positive value leaves it unchanged.
        String id = answer.optString("reminder_id");
        long until = answer.optLong("local_until");
        if (until > 0) {
          reminders.replaceAll(reminder -> reminder.id().equals(id) ? reminder.at(until) : reminder);
        }
      }
    }

    JSONObject questions = read().optJSONObject("questions");
    if (questions != null) {
      // Only booking reminders from the parsed plan get a question reminder, with ":question"
      // appended to the id and no tasks.
      for (AppointmentPlan.Reminder reminder : base.reminders()) {
        long until = questions.optLong(reminder.id());
        if (until > 0 && "booking".equals(reminder.kind())) {
          reminders.add(new AppointmentPlan.Reminder(reminder.id() + ":question", "question",
              until, reminder.issue(), Collections.emptyList()));
        }
      }
    }

    // The merge receives the parsed plan together with the adjusted task and reminder lists.
    return AppointmentPlanMerge.apply(base, tasks, reminders);
  }

}
