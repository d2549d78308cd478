/*
 * Holds the plan, per-dose alert states keyed by dose key, a low-stock day, one clock reading and
 * a zone, so every derived answer uses the same moment. Its methods pass these values on to
 * MedicineClock, MedicineDoseState and MedicineAlerts. with builds a copy that swaps only the
 * states.
 */
package com.syrolio.mobile;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;

/** One coherent read of the plan, device-local state and clock. */
record MedicineSnapshot(
        MedicinePlan.Plan plan,
        Map<String, MedicineAlerts.State> states,
        String lowDay,
        long now,
        ZoneId zone) {
    /** Today's local day. */
    String today() {
        return MedicineClock.today(now, zone);
    }

    /** The configured snooze steps. */
    List<Integer> steps() {
        return plan.settings().snoozeSteps();
    }

    /** Missing state is treated as a dose the phone has not handled yet. */
    MedicineAlerts.State state(MedicinePlan.Dose dose) {
        // A dose with no entry in the states map counts as NONE.
        final var value = states.get(dose.key());
        return value == null ? MedicineAlerts.State.NONE : value;
    }

    /** The state the dose is shown in at this snapshot's time. */
    MedicineDoseState shown(MedicinePlan.Dose dose) {
        return MedicineDoseState.of(dose, plan, now, zone);
    }

    /** Returns the Android wall-clock deadline of a local snooze. */
    Long snoozedUntil(MedicinePlan.Dose dose) {
        // The configured steps and the dose's stored state together decide the deadline at this
        // snapshot's time.
        return MedicineAlerts.snoozedUntil(dose, steps(), state(dose), now, zone);
    }

    /** Returns the dose's current snooze step, if any. */
    Integer snoozeStep(MedicinePlan.Dose dose) {
        return MedicineAlerts.snoozeStep(dose, steps(), state(dose), now, zone);
    }

    /** Copies this snapshot with other dose states. */
    MedicineSnapshot with(Map<String, MedicineAlerts.State> next) {
        // The plan, clock reading and zone are shared with the copy, and this snapshot is left
        // unchanged.
        return new MedicineSnapshot(plan, next, lowDay, now, zone);
    }
}
