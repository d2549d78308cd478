/*
 * Immutable records for the plan held on the device: issues with their progress and contact
 * details, their tasks, issues still to book, and reminder occurrences that point at an issue and
 * its open tasks. Helpers derive an occurrence key, a display label and an app route from these
 * fields.
 */
package com.syrolio.mobile;

import java.util.Collections;
import java.util.List;

// Plain data for the device's view of the issues plan; no Android types.
final class AppointmentPlan {
    private AppointmentPlan() {}

    // One reminder occurrence: its kind, wake time, issue and tasks.
    record Reminder(String id, String kind, long at, Issue issue, List<Task> tasks) {
        /**
         * Identifies one occurrence; reminder "r1" at 900 gives "r1@900", so the same reminder at
         * another time has a different key.
         */
        String key() { return id + "@" + at; }
        /**
         * Same reminder moved to another wake time, with every other field unchanged.
         */
        Reminder at(long at) { return new Reminder(id, kind, at, issue, tasks); }
    }

    record Plan(
            String start,
            String end,
            List<Issue> issues,
            List<Task> tasks,
            List<Issue> toBook,
            List<Reminder> reminders) {
        /**
         * Plan with empty dates and no issues, tasks or reminders.
         */
        static Plan empty() {
            return new Plan("", "", Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList());
        }
    }

    record Issue(
            long id,
            String identifier,
            String name,
            String day,
            String time,
            String state,
            int done,
            int total,
            String rough,
            String phone,
            String callHours,
            String callUntil) {
        // Short readiness text for the state; an unready issue shows its progress,
        // any other state reads as ready.
        String label() {
            // For example, state "not_ready" with done 2 and total 5 reads "2 of 5 done"; an
            // unknown state reads "Ready".
            return switch (state) {
                case "to_book" -> "To book";
                case "done" -> "Done";
                case "cancelled" -> "Cancelled";
                case "not_ready" -> done + " of " + total + " done";
                default -> "Ready";
            };
        }

        // App route of the issue's screen.
        String route() {
            // Identifier "ab" gives "issues/ab".
            return "issues/" + identifier;
        }
    }

    // One task of an issue, before or after its visit.
    record Task(
            long id,
            String identifier,
            String name,
            String day,
            boolean done,
            String phase,
            long parentId,
            String parentName,
            boolean tickable) {
        /**
         * Copy in which only the done flag differs.
         */
        Task tick(boolean done) {
            return new Task(id, identifier, name, day, done, phase, parentId, parentName, tickable);
        }
    }
}
