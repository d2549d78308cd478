/*
 * Immutable records for a medicine schedule: a Plan holds settings, scheduled doses and low-stock
 * entries. Doses are matched by a string key built from medicine uuid, day and time. Status fields
 * are compared against these constants with equals.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MedicinePlan {
  static final String PENDING = "pending";
  static final String TAKEN = "taken";
  static final String SKIPPED = "skipped";
  static final String MISSED = "missed";

  private MedicinePlan() {
  }

  record Plan(Settings settings,
              List<Dose> doses,
              List<Low> low) {
    static Plan empty() {
      return new Plan(Settings.defaults(), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Returns a new list of doses whose day and time match exactly, in list order; it is empty
     * when none match.
     */
    List<Dose> at(String day, String time) {
      List<Dose> out = new ArrayList<>();
      for (Dose dose : doses) {
        if (dose.day().equals(day) && dose.time().equals(time))
          out.add(dose);
      }
      return out;
    }

    /**
     * Returns the first dose with this key, or null, so callers must check for null.
     */
    Dose find(String key) {
      for (Dose dose : doses) {
        if (dose.key().equals(key))
          return dose;
      }
      return null;
    }
  }

  record Settings(List<Integer> snoozeSteps,
                  String alarmSentence,
                  String lowStockTime,
                  boolean showNames) {
    static Settings defaults() {
      List<Integer> steps = new ArrayList<>();
      Collections.addAll(steps, 10, 20, 40);
      return new Settings(Collections.unmodifiableList(steps), "", "10:00", true);
    }

    /**
     * With the defaults this is 10 + 20 + 40 = 70; an empty list gives 0.
     */
    int stepsTotal() {
      int total = 0;
      for (int step : snoozeSteps)
        total += step;
      return total;
    }
  }

  record Low(Medicine medicine,
             double stock,
             Integer daysLeft,
             String runsOutOn,
             HealthNudge nudge,
             List<StockAnswer> answers) {
  }

  record Dose(Medicine medicine,
              String day,
              String time,
              String until,
              String criticalAt,
              double amount,
              String status,
              long takenAt,
              boolean fromPhone,
              boolean snooze,
              boolean lastCall,
              Previous previous,
              List<Mark> marks) {
    boolean pending() {
      return PENDING.equals(status);
    }

    String key() {
      return key(medicine.uuid(), day, time);
    }

    /**
     * For uuid "a1", day "d" and time "t" the key is "a1|d|t". The merge code rebuilds
     * previous-slot keys through this method, so both sides must agree.
     */
    static String key(String uuid, String day, String time) {
      return uuid + "|" + day + "|" + time;
    }

    /**
     * Day, time, until, criticalAt, amount, snooze, lastCall and marks carry over unchanged.
     */
    Dose with(Medicine nextMedicine, String nextStatus, long nextTakenAt, boolean nextFromPhone, Previous nextPrevious) {
      return new Dose(nextMedicine, day, time, until, criticalAt, amount, nextStatus, nextTakenAt, nextFromPhone,
          snooze, lastCall, nextPrevious, marks);
    }
  }

  record Mark(String day, String status) {
  }

  record Previous(String day, String time, String status) {
  }

  record Medicine(String uuid,
                  String name,
                  String strength,
                  String form,
                  int color,
                  String unitOne,
                  String unitMany,
                  Double stock) {
    /**
     * Strength is added after a space only when it is neither null nor empty.
     */
    String title() {
      return strength == null || strength.isEmpty() ? name : name + " " + strength;
    }

    Medicine withStock(double nextStock) {
      return new Medicine(uuid, name, strength, form, color, unitOne, unitMany, nextStock);
    }
  }

  record StockAnswer(String action,
                     String label,
                     Double amount,
                     String path) {
  }
}
