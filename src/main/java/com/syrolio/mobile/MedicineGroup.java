/*
 * A slot is the set of doses that share a day and time. These helpers pick the slot's doses that
 * still need the user, its stable notification id, its loudest alert kind, its medicine uuids and
 * the snooze step offered for it.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.List;

final class MedicineGroup {
  private MedicineGroup() {
  }

  /** Pending doses of the slot that are shown as open and are not snoozed. */
  static List<MedicinePlan.Dose> members(MedicineSnapshot snapshot, String day, String time) {
    List<MedicinePlan.Dose> out = new ArrayList<>();
    for (MedicinePlan.Dose dose : snapshot.plan().at(day, time)) {
      if (dose.pending() && snapshot.shown(dose).open() && snapshot.snoozedUntil(dose) == null)
        out.add(dose);
    }
    return out;
  }

  /** The same id for the same slot, across process restarts. */
  static int id(String day, String time) {
    return (day + "|" + time).hashCode();
  }

  /** The loudest kind among the members, REMINDER when none has one; never null. */
  static MedicineAlerts.Kind kind(MedicineSnapshot snapshot, List<MedicinePlan.Dose> members) {
    MedicineAlerts.Kind loudest = MedicineAlerts.Kind.REMINDER;
    for (MedicinePlan.Dose dose : members) {
      MedicineAlerts.Kind kind = snapshot.state(dose).kind();
      if (kind != null && kind.compareTo(loudest) > 0) loudest = kind;
    }
    return loudest;
  }

  static List<String> uuids(List<MedicinePlan.Dose> members) {
    List<String> out = new ArrayList<>();
    for (MedicinePlan.Dose dose : members) out.add(dose.medicine().uuid());
    return out;
  }

  /** Minutes of the first member's next snooze, or null when none can be snoozed. */
  static Integer snoozeStep(MedicineSnapshot snapshot, List<MedicinePlan.Dose> members) {
    for (MedicinePlan.Dose dose : members) {
      Integer step = snapshot.snoozeStep(dose);
      if (step != null) return step;
    }
    return null;
  }
}
