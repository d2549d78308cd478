/*
 * Produces a new plan after task changes. Issues are recomputed by comparing each "before" task's
 * old and new done flag. Reminders are rebuilt from the supplied list, each keeping its still-open
 * tasks merged with matching updated tasks. The updated tasks replace the plan's task list, while
 * the dates and the to-book list carry over unchanged.
 */
package com.syrolio.mobile;

import com.syrolio.mobile.AppointmentPlan.Issue;
import com.syrolio.mobile.AppointmentPlan.Plan;
import com.syrolio.mobile.AppointmentPlan.Reminder;
import com.syrolio.mobile.AppointmentPlan.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Folds updated tasks into a stored plan: issue progress and states, and each
// reminder's open tasks.
final class AppointmentPlanMerge {
    private AppointmentPlanMerge() {}

    /**
     * Reminders come only from appliedReminders, not from plan.reminders; the issue counts compare
     * against plan.tasks, so they must still be the pre-update tasks.
     */
    static Plan apply(Plan plan, List<Task> appliedTasks, List<Reminder> appliedReminders) {
        List<Issue> issues = plan.issues().stream()
                .map(issue -> issue(issue, plan.tasks(), appliedTasks)).toList();
        List<Reminder> reminders = new ArrayList<>();
        for (Reminder reminder : appliedReminders) {
            // Keyed by task id in insertion order, so a later updated task replaces or removes an
            // earlier entry while the reminder's order is kept.
            Map<Long, Task> openTasks = new LinkedHashMap<>();
            for (Task task : reminder.tasks()) {
                if (!task.done()) {
                    openTasks.put(task.id(), task);
                }
            }
            // Question reminders keep only their own open tasks; other kinds pull in matching
            // updated tasks.
            if (!reminder.kind().equals("question")) {
                for (Task task : appliedTasks) {
                    // After-visit reminders match "after" tasks; every other kind matches "before"
                    // tasks of the same issue.
                    if (task.parentId() == reminder.issue().id()
                            && task.phase().equals(
                            reminder.kind().equals("after_visit") ? "after" : "before")) {
                        if (task.done()) {
                            openTasks.remove(task.id());
                        } else {
                            openTasks.put(task.id(), task);
                        }
                    }
                }
            }
            // An after-visit reminder with no open tasks left is dropped.
            if (reminder.kind().equals("after_visit") && openTasks.isEmpty()) {
                continue;
            }
            reminders.add(new Reminder(reminder.id(), reminder.kind(), reminder.at(),
                    issue(reminder.issue(), plan.tasks(), appliedTasks), List.copyOf(openTasks.values())));
        }
        return new Plan(plan.start(), plan.end(), issues, List.copyOf(appliedTasks), plan.toBook(),
                List.copyOf(reminders));
    }

    private static Issue issue(
            Issue issue, List<Task> originalTasks, List<Task> appliedTasks) {
        // Adjusts the stored count by each flip: with done 2 of 3, one before-task going from open
        // to done gives 3, so the state becomes "ready".
        int done = issue.done();
        for (Task original : originalTasks) {
            if (original.parentId() == issue.id() && original.phase().equals("before")) {
                Task applied = appliedTasks.stream()
                        .filter(task -> task.id() == original.id()).findFirst()
                        .orElse(original);
                if (original.done() != applied.done()) {
                    done += applied.done() ? 1 : -1;
                }
            }
        }
        String state = issue.state();
        // Only ready and not_ready are recomputed; other states such as "done" or "cancelled" are
        // kept.
        if (state.equals("ready") || state.equals("not_ready")) {
            state = done == issue.total() ? "ready" : "not_ready";
        }
        return new Issue(issue.id(), issue.identifier(), issue.name(), issue.day(), issue.time(),
                state, done, issue.total(), issue.rough(), issue.phone(), issue.callHours(),
                issue.callUntil());
    }
}
