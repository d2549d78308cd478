/*
 * Turns an appointment plan into sorted widget rows for the next two weeks. When nothing falls in
 * that window, it returns a single to-book row instead.
 */
package com.syrolio.mobile;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AppointmentWidgetModel {
    /** One widget line. */
    record Row(long id, String identifier, String day, String date,
               String title, String detail, String state, String label,
               boolean task, boolean done, boolean tickable) { }

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);

    private AppointmentWidgetModel() {}

    static List<Row> rows(AppointmentPlan.Plan plan, LocalDate today) {
        // end is today plus 13 days, so the inclusive window spans 14 days; both are ISO dates,
        // which order correctly as strings in within.
        String end = today.plusDays(13).toString(); String start = today.toString();
        List<Row> rows = new ArrayList<>();
        for (AppointmentPlan.Issue issue : plan.issues())
            if (within(issue.day(), start, end))
                rows.add(new Row(issue.id(), issue.identifier(), issue.day(),
                        LocalDate.parse(issue.day()).format(DATE), issue.name(), issue.time(),
                        issue.state(), issue.label(), false, false, false));
        for (AppointmentPlan.Task task : plan.tasks()) {
            AppointmentPlan.Issue parent = plan.issues().stream()
                    .filter(value -> value.id() == task.parentId()).findFirst().orElse(null);
            // A task without its own day takes its parent issue's day; with no parent found it
            // keeps the empty day and within skips it.
            String day = task.day().isEmpty() && parent != null ? parent.day() : task.day();
            if (!within(day, start, end)) continue;
            rows.add(new Row(task.id(), task.identifier(), day, LocalDate.parse(day).format(DATE),
                    task.name(), task.parentName().isEmpty() ? "" : "for " + task.parentName(),
                    "task", task.done() ? "Done" : "To do", true, task.done(), task.tickable()));
        }
        // Orders by day, then issues before tasks because false sorts first, then issues by time,
        // then by id; tasks on the same day compare by id alone.
        rows.sort(Comparator.comparing(Row::day).thenComparing(Row::task).thenComparing(
                row -> row.task() ? "" : row.detail()).thenComparingLong(Row::id));
        // The fallback row has an empty day and date and shows only the first to-book issue.
        if (rows.isEmpty() && !plan.toBook().isEmpty()) {
            AppointmentPlan.Issue issue = plan.toBook().get(0);
            rows.add(new Row(issue.id(), issue.identifier(), "", "", issue.name(),
                    issue.rough(), "to_book", "To book", false, false, false));
        }
        return List.copyOf(rows);
    }

    private static boolean within(String day, String start, String end) {
        return !day.isEmpty() && day.compareTo(start) >= 0 && day.compareTo(end) <= 0;
    }
}
