/*
 * Turns doses and low-stock items into notification wording: a title, a main text, expanded lines,
 * and deduplicated notices about earlier doses. Reminders and full-screen alarms share one body
 * builder. Its shape depends on whether there is one dose or several and on whether names may be
 * shown. Hidden variants reveal only times and counts. Dose lists must not be empty, because the
 * first dose supplies the time used in titles.
 */
package com.syrolio.mobile;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MedicineNotificationText {
    private MedicineNotificationText() {
    }

    static Content alert(MedicineText words, List<MedicinePlan.Dose> doses, MedicineAlerts.Kind urgency,
                         boolean visible, String messageDay) {
        // Only critical alerts include the take-before window. When names are hidden, the title is
        // an urgency-specific string filled with the first dose's time.
        Content body = body(words, doses, urgency == MedicineAlerts.Kind.CRITICAL, visible, messageDay);
        return new Content(visible ? prefixed(words, urgency, body.title())
                : words.word(hiddenTitle(urgency), doses.get(0).time()),
                body.text(), body.lines(), body.notices());
    }

    static Content screen(MedicineText words, List<MedicinePlan.Dose> doses, boolean visible, String messageDay) {
        // The full-screen alarm always gets the detailed body, with no urgency prefix.
        return body(words, doses, true, visible, messageDay);
    }

    private static Content body(MedicineText words, List<MedicinePlan.Dose> doses, boolean detail,
                                boolean visible, String messageDay) {
        MedicinePlan.Dose first = doses.get(0);
        List<String> lines = new ArrayList<>();
        List<String> previous = new ArrayList<>();
        boolean compact = doses.size() == 1;
        // Notices get a name prefix only when several doses are shown by name, and identical
        // notices are kept once.
        for (MedicinePlan.Dose dose : doses) {
            String notice = words.previous(dose, messageDay);
            if (notice == null) continue;
            if (visible && !compact) notice = dose.medicine().name() + ": " + notice;
            if (!previous.contains(notice)) previous.add(notice);
        }
        if (compact) {
            String text = detail(words, first, detail);
            lines.add(text);
            return new Content(visible ? first.medicine().title()
                    : words.word(R.string.medicine_hidden, first.time()), text, lines, previous);
        }
        if (!visible) {
            // Hidden text for several doses gives only the count: three doses produce the
            // hidden-count string with 3.
            String text = words.word(R.string.medicine_hidden_count, doses.size());
            lines.add(text);
            return new Content(words.word(R.string.medicine_hidden, first.time()), text,
                    lines, previous);
        }
        List<String> names = new ArrayList<>();
        for (MedicinePlan.Dose dose : doses) {
            names.add(dose.medicine().name());
            List<String> parts = new ArrayList<>();
            parts.add(dose.medicine().title());
            parts.add(MedicineText.doseAmount(dose));
            if (detail) parts.add(window(words, dose));
            // Each visible dose line is the title, the amount and, in detail mode, the window,
            // joined by " · ".
            lines.add(MedicineText.join(parts, MedicineText.DOT));
        }
        // The title uses the count and the first dose's time; the text lists bare names joined by
        // commas.
        return new Content(words.word(R.string.medicine_several, doses.size(), first.time()),
                MedicineText.join(names, ", "), lines, previous);
    }

    private static String detail(MedicineText words, MedicinePlan.Dose dose, boolean detail) {
        List<String> parts = new ArrayList<>();
        parts.add(MedicineText.doseAmount(dose));
        parts.add(words.word(R.string.medicine_due, dose.time()));
        if (detail) parts.add(window(words, dose));
        return MedicineText.join(parts, MedicineText.DOT);
    }

    private static String window(MedicineText words, MedicinePlan.Dose dose) {
        return dose.until() == null ? null
                : words.word(R.string.medicine_take_before, dose.until());
    }

    static long countdownEnd(List<MedicinePlan.Dose> doses, long now, ZoneId zone) {
        // Returns the earliest take-before instant from MedicineClock.at that is still after now,
        // or 0 if there is none. Deadlines at now-10, now+300 and now+500 give now+300.
        return doses.stream().filter(dose -> dose.until() != null)
                .mapToLong(dose -> MedicineClock.at(dose.day(), dose.until(), zone))
                .filter(at -> at > now).min().orElse(0);
    }

    static String takeLabel(MedicineText words, int count) {
        // One dose gets medicine_took_it and two get medicine_took_both. Any other count,
        // including 0, gets medicine_took_all filled with the count.
        return count == 1 ? words.word(R.string.medicine_took_it)
                : count == 2 ? words.word(R.string.medicine_took_both)
                : words.word(R.string.medicine_took_all, count);
    }

    static Content low(MedicineText words, MedicinePlan.Low item, boolean visible, String today) {
        String title = visible ? item.medicine().name()
                : words.word(R.string.medicine_hidden_name);
        // Stock left gets null when the medicine tracks no stock. Days-left wording wraps it only
        // for tracked stock with a positive day count: the singular string for 1, and otherwise
        // the plural string filled with the count, such as 4.
        String text = words.stockLeft(item.medicine().stock() == null ? null : item.stock(), item.medicine());
        if (item.medicine().stock() != null && item.daysLeft() != null && item.daysLeft() > 0)
            text = item.daysLeft() == 1 ? words.word(R.string.medicine_enough_one, text)
                    : words.word(R.string.medicine_enough_many, text, item.daysLeft());
        return new Content(title, text, Collections.singletonList(text), Collections.emptyList());
    }

    private static String prefixed(MedicineText words, MedicineAlerts.Kind urgency, String medicine) {
        return switch (urgency) {
            // Reminders keep the bare title; each later urgency wraps it in its own string.
            case REMINDER -> medicine;
            case AGAIN -> words.word(R.string.medicine_again, medicine);
            case LAST -> words.word(R.string.medicine_last, medicine);
            case CRITICAL -> words.word(R.string.medicine_critical, medicine);
        };
    }

    private static int hiddenTitle(MedicineAlerts.Kind urgency) {
        return switch (urgency) {
            case REMINDER -> R.string.medicine_hidden;
            case AGAIN -> R.string.medicine_hidden_again;
            case LAST -> R.string.medicine_hidden_last;
            case CRITICAL -> R.string.medicine_hidden_critical;
        };
    }

    record Content(String title, String text, List<String> lines, List<String> notices) {
        /**
         * Lines come first, then notices, in a new list, so neither source list is changed.
         */
        List<String> all() {
            List<String> all = new ArrayList<>(lines);
            all.addAll(notices);
            return all;
        }
    }
}
