/*
 * How a dose is shown at a moment: answered (TAKEN, SKIPPED), still ahead of its time (UPCOMING),
 * waiting for the user (OPEN), or MISSED once its until time has passed or its day is over. Only
 * OPEN doses ring, snooze or appear as waiting.
 */
package com.syrolio.mobile;

import java.time.ZoneId;

enum MedicineDoseState {
  UPCOMING,
  OPEN,
  MISSED,
  TAKEN,
  SKIPPED;

  static MedicineDoseState of(MedicinePlan.Dose dose, MedicinePlan.Plan plan, long now, ZoneId zone) {
    if (MedicinePlan.TAKEN.equals(dose.status())) return TAKEN;
    if (MedicinePlan.SKIPPED.equals(dose.status())) return SKIPPED;
    if (!dose.pending()) return MISSED;
    if (now < MedicineClock.at(dose.day(), dose.time(), zone)) return UPCOMING;
    // The until instant itself is still open, as in MedicineAlerts. Without an until, a dose
    // stays open until its day is over.
    if (dose.until() != null) {
      return now > MedicineClock.at(dose.day(), dose.until(), zone) ? MISSED : OPEN;
    }
    return dose.day().compareTo(MedicineClock.today(now, zone)) < 0 ? MISSED : OPEN;
  }

  boolean open() {
    return this == OPEN;
  }
}
