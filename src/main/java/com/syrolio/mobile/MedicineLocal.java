/*
 * Applies a dose answer or a snooze directly to the stored medicine data. Each is one
 * read-modify-write under MedicineStore.LOCK, so concurrent callers cannot overwrite each other's
 * changes.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MedicineLocal {
    private MedicineLocal() {
    }

    static void answer(Context context, String day, String time,
                       List<String> uuids, String result) {
        synchronized (MedicineStore.LOCK) {
            MedicineStore store = new MedicineStore(context);
            MedicineSnapshot now = store.snapshot();
            List<MedicineAnswers.Answer> previous = store.answers();
            boolean added = false;
            for (MedicinePlan.Dose dose : now.plan().at(day, time)) {
                String uuid = dose.medicine().uuid();
                // This parses as (ids given and this id not among them) or dose not pending. A
                // null list selects every dose in the slot, and doses that are no longer pending
                // are skipped.
                if (uuids != null && !uuids.contains(uuid) || !dose.pending()) continue;
                previous.add(new MedicineAnswers.Answer(store.nextAnswerId(), uuid, day, time, result,
                        now.now(), false));
                added = true;
            }
            // Nothing is written when no dose matched.
            if (added) store.saveAnswers(previous);
        }
    }

    static Long snooze(Context context, String day, String time, List<String> uuids) {
        synchronized (MedicineStore.LOCK) {
            MedicineStore store = new MedicineStore(context);
            MedicineSnapshot now = store.snapshot();
            // The loop works on a copy, so the snapshot's map stays untouched until the save.
            Map<String, MedicineAlerts.State> next = new HashMap<>(now.states());
            Long wake = null;
            for (MedicinePlan.Dose dose : now.plan().at(day, time)) {
                if (uuids != null && !uuids.contains(dose.medicine().uuid())
                        || !now.shown(dose).open()) continue;
                MedicineAlerts.State state = MedicineAlerts.snooze(dose, now.steps(),
                        now.state(dose), now.now(), now.zone());
                if (state == null) continue;
                next.put(dose.key(), state);
                Long until = MedicineAlerts.snoozedUntil(dose, now.steps(),
                        state, now.now(), now.zone());
                // Keeps the earliest wake time: snoozes ending at 900 and 600 leave 600.
                if (until != null && (wake == null || until < wake)) wake = until;
            }
            // States are written only when some dose produced a wake time. The caller gets that
            // earliest time, or null.
            if (wake != null) store.saveStates(next);
            return wake;
        }
    }
}
