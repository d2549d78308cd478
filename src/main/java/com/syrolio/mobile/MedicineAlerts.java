/*
 * Pure functions over one dose's immutable State: each ring or snooze returns a new State rather
 * than changing one. next merges the ladder rung with the critical wake, and both are clipped to
 * the dose's until time. due repeats next and rung until the next rung lies in the future. snooze
 * and snoozedUntil reuse the same ladder, so every path agrees on when the next rung falls.
 */
package com.syrolio.mobile;

import java.time.ZoneId;
import java.util.List;

/**
 * Alert ladder for one dose: an opening reminder at the dose time, repeats after each snooze step,
 * an optional last call and a separate critical wake. There is no clock inside; callers pass the
 * current time explicitly.
 */
final class MedicineAlerts {
  private MedicineAlerts() {}

  // ---- Record types --------------------------------------------------------

  /** Which rung of the ladder rings. */
  enum Kind {
    /** The opening ring. */
    REMINDER,
    /** A repeat after a snooze step. */
    AGAIN,
    /** The last call. */
    LAST,
    /** The separate critical-time wake. */
    CRITICAL;

    /** Whether this kind wakes through an alarm clock. */
    boolean alarm() {
      // Only LAST and CRITICAL use an alarm clock. REMINDER and AGAIN do not.
      return this == LAST || this == CRITICAL;
    }
  }

  /** Alert progress of one dose: rings shown, last ring time, snooze time, whether the critical
   * wake has fired, and the kind rung last. */
  record State(int shown, long lastAt, long snoozedAt, boolean critical, Kind kind) {
    /**
     * No rings shown, no times recorded, critical not fired and no kind.
     */
    static final State NONE = new State(0, 0L, 0L, false, null);
  }

  /** One scheduled alerter rung: when it fires and how it rings. */
  record Alert(long at, Kind kind) {}

  /** A rung that is due right now, paired with the state it would leave behind. */
  record Due(Kind kind, State state) {}

  // ---- Query ---------------------------------------------------------------

  /** The next alert for this dose, the earlier of the ladder and the critical wake (ties go to the
   * critical wake), or {@code null} when nothing remains before the dose's close. */
  static Alert next(MedicinePlan.Dose dose, List<Integer> steps, State state, ZoneId zone) {
    // A ladder rung that falls after the dose's close is dropped.
    Alert ladder = withinWindow(dose, ladder(dose, steps, state, zone), zone);
    // The critical wake is offered only when the dose has a critical time and it has not fired
    // yet.
    Alert critical =
        dose.criticalAt() != null && !state.critical()
            ? withinWindow(
                dose,
                new Alert(MedicineClock.at(dose.day(), dose.criticalAt(), zone), Kind.CRITICAL),
                zone)
            : null;
    if (ladder == null || (critical != null && critical.at() <= ladder.at())) return critical;
    return ladder;
  }

  /** The rung due at {@code now}, folding every overdue rung into one, with the state it leaves
   * behind; {@code null} when nothing is due or the dose is closed. */
  static Due due(MedicinePlan.Dose dose, List<Integer> steps, State state, long now, ZoneId zone) {
    // After the dose's close nothing is due, even if rungs were missed.
    if (closed(dose, now, zone)) return null;
    State current = state;
    Kind kind = null;
    boolean audible = false;
    while (true) {
      Alert rung = next(dose, steps, current, zone);
      // The loop ends because each critical rung sets the critical flag and every other rung
      // raises shown until ladder returns null. Example: snooze dose, steps [5, 10], NONE, now =
      // dose time T + 20 min. REMINDER folds at T, AGAIN at T+5, then LAST or AGAIN at T+15, and
      // shown = 3 then ends the ladder.
      if (rung == null || rung.at() > now) break;
      // Each rung is stamped at its own scheduled time, so the following step counts from when the
      // previous rung was due, not from now.
      current = rung(current, rung, rung.at());
      // lastAt moves to now only if a non-critical rung folded. A critical-only fold keeps the
      // earlier lastAt.
      audible |= rung.kind() != Kind.CRITICAL;
      if (kind == null || rung.kind().compareTo(kind) > 0) kind = rung.kind();
    }
    return kind == null
        ? null
        : new Due(
            kind,
            new State(
                current.shown(),
                audible ? now : current.lastAt(),
                current.snoozedAt(),
                current.critical(),
                kind));
  }

  // ---- Snooze --------------------------------------------------------------

  /** The snooze delay in minutes, or {@code null} when snoozing isn't offered. */
  static Integer snoozeStep(
      MedicinePlan.Dose dose, List<Integer> steps, State state, long now, ZoneId zone) {
    State snoozed = snooze(dose, steps, state, now, zone);
    // snooze never returns a state with shown 0, so index shown - 1 is at least 0. For example, a
    // first snooze gives steps.get(0).
    return snoozed == null ? null : steps.get(snoozed.shown() - 1);
  }

  /**
   * The state after snoozing at {@code now}, or {@code null} when the dose doesn't snooze, is
   * closed, hasn't reached its time yet, or has no rung left before its close. A dose that hasn't
   * rung yet counts as rung once at {@code now}.
   */
  static State snooze(
      MedicinePlan.Dose dose, List<Integer> steps, State state, long now, ZoneId zone) {
    if (!dose.snooze() || closed(dose, now, zone)) return null;
    if (state.shown() == 0) {
      long opening = MedicineClock.at(dose.day(), dose.time(), zone);
      if (now < opening) return null;
      // A dose that has not rung yet is counted as having rung once at now, so the snooze waits
      // for the first step.
      state = rung(state, new Alert(now, Kind.REMINDER), now);
    }
    State snoozed = new State(state.shown(), state.lastAt(), now, state.critical(), state.kind());
    // Snoozing is refused when no rung remains before the dose's close.
    return withinWindow(dose, ladder(dose, steps, snoozed, zone), zone) == null ? null : snoozed;
  }

  /** The instant a standing snooze holds the alert until, or {@code null} when no snooze is
   * pending. */
  static Long snoozedUntil(
      MedicinePlan.Dose dose, List<Integer> steps, State state, long now, ZoneId zone) {
    // A snooze counts as standing only if it is set and not older than the last ring.
    if (!dose.snooze() || state.snoozedAt() == 0L || state.snoozedAt() < state.lastAt()) return null;
    Alert rung = withinWindow(dose, ladder(dose, steps, state, zone), zone);
    // The pending rung must be in the future and the dose must already have rung.
    return rung != null && state.shown() > 0 && rung.at() > now ? rung.at() : null;
  }

  // ---- Internals -----------------------------------------------------------

  // Opening ring at the dose time, then one repeat per snooze step; doses that don't snooze get a
  // single last call after all steps.
  private static Alert ladder(
      MedicinePlan.Dose dose, List<Integer> steps, State state, ZoneId zone) {
    long whenTimeMs = MedicineClock.at(dose.day(), dose.time(), zone);
    if (state.shown() == 0) return new Alert(whenTimeMs, Kind.REMINDER); // opening latch
    if (dose.snooze()) {
      // Once every step has been used, a snoozing dose gets no further rung.
      if (state.shown() > steps.size()) return null;
      boolean last = state.shown() == steps.size();
      // Repeats count from the later of the last ring and the snooze. Example: rung at 8:00,
      // snoozed at 8:03, step 10 gives 8:13.
      long base = Math.max(state.lastAt(), state.snoozedAt());
      return new Alert(
          base + steps.get(state.shown() - 1) * 60_000L,
          last && dose.lastCall() ? Kind.LAST : Kind.AGAIN);
    }
    // A dose that doesn't snooze gets one LAST at its time plus the sum of all steps, for example
    // steps 5 and 10 give +15 min. There is none when the steps sum to 0, and nothing after that
    // call.
    if (dose.lastCall() && state.shown() <= 1) {
      long total = 0;
      for (int step : steps) total += step;
      return total == 0 ? null : new Alert(whenTimeMs + total * 60_000L, Kind.LAST);
    }
    return null;
  }

  private static State rung(State state, Alert rung, long now) {
    // A critical rung only sets the flag. It does not add to shown or move lastAt, so the ladder
    // is unaffected.
    return rung.kind() == Kind.CRITICAL
        ? new State(state.shown(), state.lastAt(), state.snoozedAt(), true, rung.kind())
        : new State(state.shown() + 1, now, state.snoozedAt(), state.critical(), rung.kind());
  }

  private static Alert withinWindow(MedicinePlan.Dose dose, Alert rung, ZoneId zone) {
    // With no until time, the dose is open-ended and no rung is dropped.
    return rung != null
            && dose.until() != null
            && rung.at() > MedicineClock.at(dose.day(), dose.until(), zone)
        ? null
        : rung;
  }

  private static boolean closed(MedicinePlan.Dose dose, long now, ZoneId zone) {
    // A dose counts as closed only strictly after its until time. The until instant itself is
    // still open.
    return dose.until() != null && now > MedicineClock.at(dose.day(), dose.until(), zone);
  }
}
