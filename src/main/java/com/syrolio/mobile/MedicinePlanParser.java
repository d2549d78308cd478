/*
 * Turns a JSON reminder plan body into a MedicinePlan.Plan made of settings, a sorted dose list
 * and a low-stock list. parse walks every days[].doses[] entry and every low[] entry and hands
 * each object to dose or low, which build their parts through medicine, previous, marks, later and
 * answers. An entry that fails its checks is dropped on its own and does not fail the whole parse.
 * Only a body that is not an object with a days array makes parse return null. Missing or invalid
 * settings fall back one field at a time to Settings.defaults().
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the reminder plan JSON into the native plan. */
final class MedicinePlanParser {
    /**
     * Caps how many snooze steps are kept. Once six valid steps are collected, later entries are
     * not read.
     */
    private static final int MAX_STEPS = 6;

    private MedicinePlanParser() {}

    /** Returns the parsed plan, or null when the body is not an object with a days array. */
    static MedicinePlan.Plan parse(String body) {
        var raw = MedicineJson.object(body);
        // The pattern match binds days only when the value really is a JSONArray, so a missing
        // days key or one holding an object or string returns null.
        if (raw == null || !(raw.opt("days") instanceof JSONArray days)) return null;
        var doses = new ArrayList<MedicinePlan.Dose>();
        for (var i = 0; i < days.length(); i++) {
            var day = MedicineJson.object(days, i);
            // Day entries that are not objects are skipped without affecting the others.
            if (day == null) continue;
            var values = MedicineJson.array(day, "doses");
            for (var o = 0; o < values.length(); o++) {
                // dose returns null for any invalid entry, so bad doses are left out and the rest
                // of the day still loads.
                var dose = dose(MedicineJson.object(values, o));
                if (dose != null) doses.add(dose);
            }
        }
        // Orders doses by day, then time, then medicine name ignoring case. For example, two doses
        // on the same day and time named "aspirin" and "Zinc" sort with aspirin first. List.sort
        // is stable, so full ties keep their input order.
        doses.sort((a, b) -> {
            var day = a.day().compareTo(b.day());
            if (day != 0) return day;
            var time = a.time().compareTo(b.time());
            return time != 0 ? time : a.medicine().name().compareToIgnoreCase(b.medicine().name());
        });
        var low = new ArrayList<MedicinePlan.Low>();
        // Low-stock entries come from the top-level low array, not from the days.
        var values = MedicineJson.array(raw, "low");
        for (var i = 0; i < values.length(); i++) {
            var item = low(MedicineJson.object(values, i));
            if (item != null) low.add(item);
        }
        // A missing settings object reaches settings as null, which yields the defaults. Both
        // lists are wrapped so callers cannot change them.
        return new MedicinePlan.Plan(settings(MedicineJson.object(raw, "settings")),
                Collections.unmodifiableList(doses), Collections.unmodifiableList(low));
    }

    private static MedicinePlan.Settings settings(JSONObject raw) {
        final var fallback = MedicinePlan.Settings.defaults();
        if (raw == null) return fallback;
        var steps = new ArrayList<Integer>();
        final var values = MedicineJson.array(raw, "snooze_steps");
        // The loop stops at the end of the array or as soon as MAX_STEPS values are kept,
        // whichever comes first.
        for (var i = 0; i < values.length() && steps.size() < MAX_STEPS; i++) {
            final var value = values.opt(i);
            // Only JSON numbers from 1 to 240 inclusive are kept, cut to int by intValue. For
            // example, 7.9 becomes 7, while 0, 300 and the string "5" are dropped.
            if (value instanceof Number n && n.intValue() >= 1 && n.intValue() <= 240)
                steps.add(n.intValue());
        }
        final var sentence = MedicineJson.string(raw, "alarm_sentence");
        final var low = MedicineClock.time(MedicineJson.string(raw, "low_stock_time"));
        // An empty step list uses the default steps. A missing sentence becomes "" and is
        // otherwise trimmed. An unparsable low_stock_time uses the default time, and show_names is
        // true unless it is given.
        return new MedicinePlan.Settings(steps.isEmpty() ? fallback.snoozeSteps()
                : Collections.unmodifiableList(steps), sentence == null ? "" : sentence.trim(),
                low == null ? fallback.lowStockTime() : low, MedicineJson.flag(raw, "show_names", true));
    }

    private static MedicinePlan.Medicine medicine(JSONObject raw) {
        if (raw == null) return null;
        final var uuid = MedicineJson.string(raw, "uuid");
        final var name = MedicineJson.string(raw, "name");
        // A medicine needs a non-empty uuid and name. Without them every dose or low entry that
        // refers to it is dropped.
        if (uuid == null || uuid.isEmpty() || name == null || name.isEmpty()) return null;
        final var unit = MedicineJson.object(raw, "unit");
        final var one = unit == null ? null : MedicineJson.string(unit, "one");
        final var many = unit == null ? null : MedicineJson.string(unit, "many");
        final var form = MedicineJson.string(raw, "form");
        final var color = MedicineJson.number(raw, "color");
        final var stock = MedicineJson.number(raw, "stock");
        // color is wrapped into 0..7 with floorMod, so -1 becomes 7 and 10 becomes 2. Unit labels
        // default to "dose" and "doses", and form defaults to "other". stock stays null when
        // absent.
        return new MedicinePlan.Medicine(uuid, name, MedicineJson.string(raw, "strength"),
                form == null ? "other" : form, color == null ? 0 : Math.floorMod(color.intValue(), 8),
                one == null ? "dose" : one, many == null ? "doses" : many, stock);
    }

    private static MedicinePlan.Dose dose(JSONObject raw) {
        if (raw == null) return null;
        final var medicine = medicine(MedicineJson.object(raw, "medicine"));
        final var day = MedicineClock.day(MedicineJson.string(raw, "day"));
        final var time = MedicineClock.time(MedicineJson.string(raw, "time"));
        final var status = MedicineJson.string(raw, "status");
        // Only the three statuses pending, taken and skipped are accepted. Any other value or a
        // missing one drops the dose.
        final var valid = MedicinePlan.PENDING.equals(status) || MedicinePlan.TAKEN.equals(status)
                || MedicinePlan.SKIPPED.equals(status);
        if (medicine == null || day == null || time == null || !valid) return null;
        final var amount = MedicineJson.number(raw, "amount");
        // taken_at is read only for taken doses. Every other dose gets 0.
        final var takenAt = MedicinePlan.TAKEN.equals(status) ? MedicineClock.instant(MedicineJson.string(raw, "taken_at")) : 0L;
        // until and critical_at are kept only when they come after the dose time. A missing or
        // non-positive amount becomes 1.0. snooze and last_call default to true, and only the
        // source "phone" sets the phone flag.
        return new MedicinePlan.Dose(medicine, day, time, later(time, MedicineJson.string(raw, "until")),
                later(time, MedicineJson.string(raw, "critical_at")),
                amount == null || amount <= 0 ? 1.0 : amount, status, takenAt,
                "phone".equals(MedicineJson.string(raw, "source")), MedicineJson.flag(raw, "snooze", true),
                MedicineJson.flag(raw, "last_call", true),
                previous(MedicineJson.object(raw, "previous")), marks(raw.optJSONArray("marks")));
    }

    /**
     * Parses value as a time and keeps it only when it compares strictly greater than start. An
     * equal time returns null, so a window never ends at its own start.
     */
    private static String later(String start, String value) {
        final var time = MedicineClock.time(value);
        return time != null && time.compareTo(start) > 0 ? time : null;
    }

    private static MedicinePlan.Previous previous(JSONObject raw) {
        if (raw == null) return null;
        final var day = MedicineClock.day(MedicineJson.string(raw, "day"));
        final var time = MedicineClock.time(MedicineJson.string(raw, "time"));
        final var status = MedicineJson.string(raw, "status");
        // Needs day, time and status, or the previous dose is dropped. Unlike dose, status is not
        // checked against the three known values.
        return day == null || time == null || status == null ? null : new MedicinePlan.Previous(day, time, status);
    }

    private static List<MedicinePlan.Mark> marks(JSONArray raw) {
        final var marks = new ArrayList<MedicinePlan.Mark>();
        if (raw == null) return List.copyOf(marks);
        // Only the first seven array slots are read. Non-object slots and marks with an unparsable
        // day are skipped but still use up one of the seven, and a mark's status may be null.
        for (var i = 0; i < Math.min(7, raw.length()); i++) {
            final var item = raw.optJSONObject(i);
            if (item == null) continue;
            final var day = MedicineClock.day(MedicineJson.string(item, "day"));
            final var status = MedicineJson.string(item, "status");
            if (day != null) marks.add(new MedicinePlan.Mark(day, status));
        }
        return List.copyOf(marks);
    }

    private static List<MedicinePlan.StockAnswer> answers(JSONArray raw) {
        final var answers = new ArrayList<MedicinePlan.StockAnswer>();
        if (raw == null) return List.copyOf(answers);
        for (var i = 0; i < raw.length(); i++) {
            final var item = raw.optJSONObject(i);
            if (item == null) continue;
            // optString gives "" for a missing action, so the comparisons cannot throw. Only the
            // actions pack and count are kept.
            final var action = item.optString("action");
            if (action.equals("pack") || action.equals("count"))
                answers.add(new MedicinePlan.StockAnswer(action, item.optString("label"),
                        MedicineJson.number(item, "amount"), MedicineJson.string(item, "path")));
        }
        return List.copyOf(answers);
    }

    private static MedicinePlan.Low low(JSONObject raw) {
        if (raw == null) return null;
        final var medicine = medicine(MedicineJson.object(raw, "medicine"));
        if (medicine == null) return null;
        final var stock = MedicineJson.number(raw, "stock");
        final var days = MedicineJson.number(raw, "days_left");
        // A low entry needs a medicine with a stock value. An explicit stock in the entry
        // overrides the medicine's own. days_left is cut to int, and an unparsable runs_out_on
        // becomes null.
        return medicine.stock() == null ? null : new MedicinePlan.Low(medicine,
                stock == null ? medicine.stock() : stock, days == null ? null : days.intValue(),
                MedicineClock.day(MedicineJson.string(raw, "runs_out_on")),
                HealthNudge.parse(raw.optJSONObject("nudge")), answers(raw.optJSONArray("answers")));
    }
}
