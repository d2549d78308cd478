/*
 * Formats medicine amounts, strengths, stock, days and delays as display text. The static helpers
 * only format numbers and strings. The instance methods build their wording through the Words
 * callback, passing a string resource id and format arguments.
 */
package com.syrolio.mobile;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MedicineText {
    interface Words {
        String text(int id, Object... args);
    }

    static final String DOT = " \u00b7 ";

    private final Words words;

    MedicineText(Words words) {
        this.words = words;
    }

    String word(int id, Object... args) {
        return words.text(id, args);
    }

    /**
     * Positive halves are shown with ½: 2.5 gives "2½" and 0.5 gives "½". Other values go through
     * plain(), so 2.0 gives "2" and -0.5 stays "-0.5".
     */
    static String count(double value) {
        final double whole = Math.floor(value);
        if (value > 0 && value - whole == 0.5d) {
            return (whole == 0 ? "" : plain(whole)) + "\u00bd";
        }
        return plain(value);
    }

    private static String plain(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal form. stripTrailingZeros with
        // toPlainString turns 2.0 into "2" and 10.0 into "10" rather than "1E+1".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    static String amount(double units, MedicinePlan.Medicine medicine) {
        // Amounts of 1 or less, including ½ and 0, use the singular unit.
        return count(units) + " " + (units <= 1 ? medicine.unitOne() : medicine.unitMany());
    }

    static String doseAmount(MedicinePlan.Dose dose) {
        final String units = amount(dose.amount(), dose.medicine());
        final String strength = dose.medicine().strength();
        if (strength == null) {
            return units;
        }
        // A strength must be one number, with a dot or comma as decimal mark, followed only by
        // letters, such as "500 mg" or "2,5mg". Anything else, such as "500 mg/5 ml", shows the
        // units alone. For 1.5 doses of "500 mg", 500 × 1.5 gives the suffix "· 750 mg".
        final Matcher matcher = Pattern.compile("^([0-9]+(?:[.,][0-9]+)?)\\s*([a-zA-Z\u03bc\u00b5]+)$").matcher(strength.trim());
        if (!matcher.matches()) {
            return units;
        }
        final BigDecimal one = new BigDecimal(matcher.group(1).replace(',', '.'));
        final String total = one.multiply(BigDecimal.valueOf(dose.amount()))
                .stripTrailingZeros()
                .toPlainString();
        return units + DOT + total + " " + matcher.group(2);
    }

    /**
     * Null and empty parts are skipped, so the separator is never doubled and never leads or
     * trails.
     */
    static String join(List<String> parts, String separator) {
        final StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(part);
        }
        return text.toString();
    }

    /**
     * A null remaining count means stock is not tracked. A count of zero or less shows the "none"
     * text.
     */
    String stockLeft(Double remaining, MedicinePlan.Medicine medicine) {
        if (remaining == null) {
            return word(R.string.medicine_stock_uncounted);
        }
        if (remaining <= 0) {
            return word(R.string.medicine_stock_none);
        }
        return word(R.string.medicine_stock_left, amount(remaining, medicine));
    }

    /**
     * day and today are ISO dates, and distance is day minus today. The same day shows only the
     * time, and -1 or +1 use the yesterday and tomorrow texts. Up to 6 days away, an English
     * weekday is shown, for example "Fri 08:00"; further away, a day-and-month label is shown.
     */
    String dayTime(String day, String time, String today) {
        final LocalDate date = LocalDate.parse(day);
        final long distance = ChronoUnit.DAYS.between(LocalDate.parse(today), date);
        if (distance == 0) {
            return time;
        }
        if (distance == -1) {
            return word(R.string.medicine_yesterday, time);
        }
        if (distance == 1) {
            return word(R.string.medicine_tomorrow, time);
        }
        final String format = Math.abs(distance) < 7 ? "EEE" : "d MMM";
        return date.format(DateTimeFormatter.ofPattern(format, Locale.ENGLISH)) + " " + time;
    }

    String previous(MedicinePlan.Dose dose, String today) {
        final MedicinePlan.Previous previous = dose.previous();
        if (previous == null) {
            return null;
        }
        final String label = dayTime(previous.day(), previous.time(), today);
        // Only "skipped", "missed" and "pending" produce text. Any other status returns null, so
        // no line is shown.
        switch (previous.status()) {
            case MedicinePlan.SKIPPED:
                return word(R.string.medicine_previous_skipped, label);
            case MedicinePlan.MISSED:
                return word(R.string.medicine_previous_missed, label);
            case MedicinePlan.PENDING:
                return word(R.string.medicine_previous_open, label);
            default:
                return null;
        }
    }

    /**
     * Unlike previous(), a pending earlier dose gets no short text here.
     */
    String previousShort(MedicinePlan.Dose dose) {
        final MedicinePlan.Previous previous = dose.previous();
        if (previous == null) {
            return null;
        }
        if (MedicinePlan.SKIPPED.equals(previous.status())) {
            return word(R.string.medicine_widget_prev_skipped);
        }
        if (MedicinePlan.MISSED.equals(previous.status())) {
            return word(R.string.medicine_widget_prev_missed);
        }
        return null;
    }

    String in(long delayMs) {
        // The delay is rounded up to whole minutes, with a minimum of 1. For example, 0 ms gives 1
        // minute and 61,000 ms gives 2. 5,400,000 ms gives 90 minutes, which is shown as 1 hour
        // 30; 120 minutes is shown as 2 hours.
        final long minutes = Math.max(1, (delayMs + 59_999) / 60_000);
        final long hours = minutes / 60;
        final long remainder = minutes % 60;
        if (hours == 0) {
            return word(R.string.medicine_in_minutes, remainder);
        }
        if (remainder == 0) {
            return word(R.string.medicine_in_hours, hours);
        }
        return word(R.string.medicine_in_hours_minutes, hours, remainder);
    }
}
