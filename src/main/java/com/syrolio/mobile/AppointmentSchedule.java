/*
 * Picks the next group of reminders due to fire from a plan. It keeps only unfired reminders dated
 * today or later in the given zone, and returns those that fall in the same minute as the earliest
 * one, together with that minute.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class AppointmentSchedule {
  private AppointmentSchedule() {}

  record Batch(long at, List<AppointmentPlan.Reminder> reminders) {}

  static Batch next(AppointmentPlan.Plan plan, Set<String> fired, long now, ZoneId zone) {
    // ISO date strings sort in date order, so the string comparison below keeps reminders dated
    // today or later.
    String today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toString();
    List<AppointmentPlan.Reminder> ready = plan.reminders().stream()
        .filter(reminder -> !fired.contains(reminder.key()))
        .filter(reminder -> Instant.ofEpochMilli(reminder.at()).atZone(zone)
            .toLocalDate().toString().compareTo(today) >= 0)
        .sorted(Comparator.comparingLong(AppointmentPlan.Reminder::at))
        .toList();
    if (ready.isEmpty()) return null;
    // The batch is the earliest reminder's whole minute. Reminders at 125000 and 170000 ms both
    // fall in minute 2, so both fire together at 120000.
    long minute = ready.get(0).at() / 60000L;
    return new Batch(minute * 60000L,
        ready.stream().filter(reminder -> reminder.at() / 60000L == minute).toList());
  }
}
