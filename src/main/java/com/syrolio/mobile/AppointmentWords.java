/*
 * Builds the title, body lines, buttons and tap route of an appointment notification from a list
 * of reminders. With several reminders it lists each distinct appointment in date order, then the
 * unfinished tasks, and puts the count in the title. With one reminder, the wording depends on
 * that reminder's kind. Days are ISO date strings, shown as English short weekdays.
 */
package com.syrolio.mobile;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Short notification wording. */
final class AppointmentWords {
    /**
     * Fixed to English so the weekday abbreviations stay the same whatever the device locale,
     * matching the English text around them.
     */
    private static final DateTimeFormatter WEEKDAY =
        DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);

    private AppointmentWords() {
    }

    /**
     * The list must not be empty, because get(0) throws otherwise. The first reminder supplies the
     * route, the time passed to nextWeek and, in the single case, all the content.
     */
    static Notice notice(List<AppointmentPlan.Reminder> reminders) {
        AppointmentPlan.Reminder first = reminders.get(0);
        if (reminders.size() > 1) {
            List<String> lines = new ArrayList<>();
            // Several reminders can point at one appointment, so issues are deduplicated by
            // equality. They are then sorted by the day and time strings and by id; an empty day
            // or time sorts before any set one.
            List<AppointmentPlan.Issue> issues = reminders.stream().map(
                AppointmentPlan.Reminder::issue
            ).distinct().sorted(Comparator.comparing(AppointmentPlan.Issue::day)
                .thenComparing(AppointmentPlan.Issue::time)
                .thenComparingLong(AppointmentPlan.Issue::id)).toList();
            for (AppointmentPlan.Issue issue : issues) lines.add(line(issue));
            // Tasks from all reminders are merged, with done ones dropped and repeats removed.
            // This gives lines such as "By Thu · Bring referral", or "To do · Bring referral" when
            // the task has no day.
            reminders.stream().flatMap(item -> item.tasks().stream())
                .filter(task -> !task.done()).distinct().forEach(task -> lines.add(
                    (task.day().isEmpty() ? "To do" : "By " + LocalDate.parse(task.day())
                        .format(WEEKDAY)) + " · " + task.name()
                ));
            // The title starts "Next week" only when every listed appointment falls in the coming
            // Monday-to-Sunday week, judged from the first reminder's time in the device zone.
            String prefix = nextWeek(issues, first.at(), ZoneId.systemDefault())
                ? "Next week: " : "Coming up: ";
            return new Notice(prefix + issues.size() + " appointments", List.copyOf(lines),
                List.of(new Action("open", "Open")), first.issue().route());
        }
        AppointmentPlan.Issue issue = first.issue();
        return switch (first.kind()) {
            case "question" -> new Notice("Did you book " + issue.name() + "?",
                List.of(), List.of(new Action("booked", "Booked, set the date"),
                new Action("not_yet", "Not yet")), issue.route() + "?move=1");
            // The call button is only added when the appointment has a phone number; "Tomorrow" is
            // always offered.
            case "booking" -> new Notice(
                "Book " + issue.name(),
                issue.callUntil().isEmpty()
                    ? List.of("Time to book this appointment")
                    : List.of("The clinic answers until " + issue.callUntil()),
                issue.phone().isEmpty() ? List.of(new Action("tomorrow", "Tomorrow"))
                    : List.of(new Action("call", "Call " + issue.phone()),
                    new Action("tomorrow", "Tomorrow")),
                issue.route()
            );
            // The title counts the unfinished tasks, which the lines list; exactly one reads
            // "1 thing to finish".
            case "after_visit" -> {
                List<String> unfinished = first.tasks().stream().filter(task -> !task.done())
                    .map(AppointmentPlan.Task::name).toList();
                yield new Notice(
                    "After " + issue.name() + ": " + unfinished.size()
                        + (unfinished.size() == 1 ? " thing to finish" : " things to finish"),
                    unfinished,
                    List.of(new Action("open", "Open"), new Action("tomorrow", "Tomorrow")),
                    issue.route()
                );
            }
            default -> new Notice(issue.name(),
                combine(List.of(line(issue)), first.tasks().stream()
                    .filter(task -> !task.done()).map(AppointmentPlan.Task::name).toList()),
                List.of(new Action("open", "Open")), issue.route());
        };
    }

    static boolean nextWeek(
        List<AppointmentPlan.Issue> issues, long at, ZoneId zone
    ) {
        // next(MONDAY) is strictly later, so a Wednesday gives the coming Monday and a Monday
        // gives the Monday seven days on. The window runs from that Monday up to, but not
        // including, the Monday after.
        LocalDate monday = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
            .with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // An issue with no day fails this test.
        return issues.stream().allMatch(
            item -> !item.day().isEmpty()
                && !LocalDate.parse(item.day()).isBefore(monday)
                && LocalDate.parse(item.day()).isBefore(monday.plusDays(7))
        );
    }

    static String line(AppointmentPlan.Issue issue) {
        // A Tuesday at "09:30" named "Dentist" with label "Checkup" gives "Tue 09:30 · Dentist ·
        // checkup". With no day and no time it gives "To book · Dentist · checkup".
        String day = issue.day().isEmpty() ? "To book"
            : LocalDate.parse(issue.day()).format(WEEKDAY);
        return day + (issue.time().isEmpty() ? "" : " " + issue.time()) + " · "
            + issue.name() + " · " + issue.label().toLowerCase(Locale.ENGLISH);
    }

    private static List<String> combine(
        List<String> first, List<String> second
    ) {
        List<String> result = new ArrayList<>(first);
        result.addAll(second);
        return List.copyOf(result);
    }

    record Action(String id, String label) {
    }

    record Notice(
        String title, List<String> lines, List<Action> actions, String route
    ) {
    }
}
