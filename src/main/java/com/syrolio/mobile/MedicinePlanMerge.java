/*
 * Applies a batch of answers to a plan and returns a new plan. Answers are indexed by dose key. A
 * first pass totals the stock change per medicine uuid. A second pass rebuilds every dose and
 * low-stock entry from those totals into unmodifiable lists.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MedicinePlanMerge {
  private MedicinePlanMerge() {
  }

  static MedicinePlan.Plan apply(MedicinePlan.Plan plan,
                                 List<MedicineAnswers.Answer> pending,
                                 String now) {
    // With no answers, the same plan instance comes back rather than a copy.
    if (pending.isEmpty())
      return plan;
    // When two answers share a key, the later one in the list wins.
    Map<String, MedicineAnswers.Answer> answersByKey = new HashMap<>();
    for (MedicineAnswers.Answer answer : pending)
      answersByKey.put(answer.key(), answer);

    // Stock moves by the dose amount whenever an answer flips the dose into or out of "taken".
    Map<String, Double> adjustments = new HashMap<>();
    for (MedicinePlan.Dose dose : plan.doses()) {
      MedicineAnswers.Answer answer = answersByKey.get(dose.key());
      if (answer == null)
        continue;
      // Only crossings of the taken boundary move stock; pending to skipped, or taken to taken,
      // changes nothing.
      boolean before = MedicinePlan.TAKEN.equals(dose.status());
      boolean after = MedicinePlan.TAKEN.equals(answer.status());
      if (before == after)
        continue;
      // Becoming taken subtracts the amount, and leaving taken adds it back. A 2-unit dose newly
      // taken plus a 1-unit dose changed from taken to skipped nets -1 for that medicine.
      adjustments.merge(
          dose.medicine().uuid(),
          after ? -dose.amount() : dose.amount(),
          Double::sum
      );
    }

    // The totals are finished before this loop so every dose of a medicine gets the same adjusted
    // stock, answered or not.
    List<MedicinePlan.Dose> doses = new ArrayList<>();
    for (MedicinePlan.Dose dose : plan.doses()) {
      MedicineAnswers.Answer answer = answersByKey.get(dose.key());
      String status = answer == null ? dose.status() : answer.status();
      // An answered dose keeps the answer's time only if it is now taken; any other answered
      // status resets the time to 0.
      long takenAt = answer == null
          ? dose.takenAt()
          : (MedicinePlan.TAKEN.equals(status) ? answer.at() : 0);
      // Any answered status except pending marks the dose as recorded on the phone.
      boolean fromPhone = answer == null ? dose.fromPhone() : !MedicinePlan.PENDING.equals(status);
      doses.add(dose.with(
          adjusted(dose.medicine(), adjustments),
          status,
          takenAt,
          fromPhone,
          previous(dose, answersByKey, now)
      ));
    }

    List<MedicinePlan.Low> low = new ArrayList<>();
    for (MedicinePlan.Low lowItem : plan.low()) {
      // The low entry's stock moves by the same total; days left, run-out date, nudge and answers
      // are copied unchanged.
      Double move = adjustments.get(lowItem.medicine().uuid());
      low.add(new MedicinePlan.Low(
          adjusted(lowItem.medicine(), adjustments),
          lowItem.stock() + (move == null ? 0 : move),
          lowItem.daysLeft(),
          lowItem.runsOutOn(),
          lowItem.nudge(),
          lowItem.answers()
      ));
    }

    return new MedicinePlan.Plan(
        plan.settings(),
        Collections.unmodifiableList(doses),
        Collections.unmodifiableList(low)
    );
  }

  private static MedicinePlan.Medicine adjusted(MedicinePlan.Medicine medicine,
                                                Map<String, Double> adjustments) {
    Double move = adjustments.get(medicine.uuid());
    // A medicine with null stock stays null instead of starting from zero.
    if (move == null || medicine.stock() == null)
      return medicine;
    return medicine.withStock(medicine.stock() + move);
  }

  /**
   * Takes the status for the earlier slot from an answer in the batch, keeping its day and time.
   */
  private static MedicinePlan.Previous previous(MedicinePlan.Dose dose,
                                                Map<String, MedicineAnswers.Answer> answersByKey,
                                                String now) {
    MedicinePlan.Previous previous = dose.previous();
    if (previous == null)
      return null;
    MedicineAnswers.Answer answer = answersByKey.get(
        MedicinePlan.Dose.key(dose.medicine().uuid(), previous.day(), previous.time()));
    if (answer == null)
      return previous;
    return new MedicinePlan.Previous(previous.day(), previous.time(), answer.status());
  }
}
