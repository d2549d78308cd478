/*
 * Computes one alarm pass from a snapshot and returns it as a Result instead of writing anything.
 * Each pending dose that is not before today folds its due rungs into a copy of the alert states,
 * and at most one ring is kept per day-and-time slot. Every dose offers its next future alert as a
 * candidate wake. Afterwards the daily low-stock check decides whether it is due now, and its next
 * time competes for the earliest wake.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Full state pass for alarms: due rings, the daily low-stock check, and the next wake. */
final class MedicineAlertRun {
  private MedicineAlertRun() {}

  static Result run(MedicineSnapshot snapshot) {
    long now = snapshot.now();
    String today = snapshot.today();
    // A copy, so the snapshot's map is never changed. Doses with nothing due keep their existing
    // entry.
    Map<String, MedicineAlerts.State> states = new HashMap<>(snapshot.states());
    // Keyed by the "day|time" slot, so the rings come out ordered by that string.
    Map<String, Ring> rings = new TreeMap<>();
    Wake next = null;

    for (MedicinePlan.Dose dose : snapshot.plan().doses()) {
      if (!dose.pending() || dose.day().compareTo(today) < 0) continue;
      MedicineAlerts.State state = snapshot.state(dose);
      if (dose.day().equals(today)) {
        MedicineDoseState shown = snapshot.shown(dose);
        // A dose shown as missed neither rings nor offers a wake, because the continue also skips
        // the next-alert step below.
        if (shown == MedicineDoseState.MISSED) continue;
        MedicineAlerts.Due due =
            shown.open()
                ? MedicineAlerts.due(dose, snapshot.steps(), state, now, snapshot.zone())
                : null;
        if (due != null) {
          // Replacing state means the next-alert query below starts after the rungs that were just
          // folded.
          state = due.state();
          states.put(dose.key(), state);
          // Keep the louder kind when several doses share a day and time.
          String slot = dose.day() + "|" + dose.time();
          Ring current = rings.get(slot);
          // Kinds compare by declaration order: REMINDER < AGAIN < LAST < CRITICAL. For example,
          // AGAIN and LAST in the same slot leave a single LAST ring.
          if (current == null || due.kind().compareTo(current.kind()) > 0) {
            rings.put(slot, new Ring(dose.day(), dose.time(), due.kind()));
          }
        }
      }
      MedicineAlerts.Alert upcoming =
          MedicineAlerts.next(dose, snapshot.steps(), state, snapshot.zone());
      // Only alerts strictly after now are candidates for the next wake.
      if (upcoming != null && upcoming.at() > now) {
        next = earlier(next, new Wake(upcoming.at(), upcoming.kind().alarm()));
      }
    }

    // Daily low-stock check: due once a day, after its configured time.
    String lowAt = snapshot.plan().settings().lowStockTime();
    // Due when it has not yet run today and now has reached today's low-stock time.
    boolean lowDue =
        !today.equals(snapshot.lowDay()) && now >= MedicineClock.at(today, lowAt, snapshot.zone());
    // If the check is due now or already ran today, the next check is tomorrow at the configured
    // time. Otherwise it is still ahead today.
    long lowWhen =
        MedicineClock.at(
            lowDue || today.equals(snapshot.lowDay()) ? MedicineClock.shift(today, 1) : today,
            lowAt,
            snapshot.zone());
    if (lowWhen > now) next = earlier(next, new Wake(lowWhen, false));

    return new Result(new ArrayList<>(rings.values()), states, lowDue, next);
  }

  private static Wake earlier(Wake current, Wake candidate) {
    // At equal times an alarm-clock wake wins.
    boolean replace =
        current == null
            || candidate.at() < current.at()
            || (candidate.at() == current.at()
                && candidate.alarmClock()
                && !current.alarmClock());
    // Earlier times win. At equal times, an alarm-clock wake replaces a plain one, but never the
    // other way round.
    return replace ? candidate : current;
  }

  record Ring(String day, String time, MedicineAlerts.Kind kind) {}

  record Wake(long at, boolean alarmClock) {}

  record Result(
      List<Ring> rings, Map<String, MedicineAlerts.State> states, boolean lowDue, Wake next) {
    /** Whether the pass made anything audible. */
    boolean dueNow() {
      // True when there is at least one ring or the low-stock check is due.
      return !rings.isEmpty() || lowDue;
    }
  }
}
