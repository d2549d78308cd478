/*
 * Turns a nudge into notification words. content picks a title, body text and buttons by kind,
 * mostly by delegating to per-kind classes. litres and time format values for those texts.
 */
package com.syrolio.mobile;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

final class HealthNudgeWords {
    private HealthNudgeWords() {
    }

    static String litres(int millilitres) {
        // Millilitres are shown as litres without trailing zeros, so 1500 gives "1.5" and 2000
        // gives "2".
        return BigDecimal.valueOf(millilitres, 3).stripTrailingZeros().toPlainString();
    }

    static String time(long value, ZoneId zone) {
        // Formats as a 24-hour clock in the given zone.
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(value).atZone(zone));
    }

    static Content content(HealthNudge nudge, long now, ZoneId zone) {
        return switch (nudge.kind()) {
            case "remedy" -> HealthRemedyNudge.content(nudge, zone);
            case "episode" -> HealthEpisodeNudge.content(nudge, now, zone);
            // The day number is appended only when present, giving "<name>, day 3".
            case "episode_daily" -> new Content(nudge.name() + (nudge.day() == null ? "" : ", day " + nudge.day()),
                    nudge.question(), List.of(new Button("open", "Rate it"), new Button("ended", "It's over")));
            case "stock" -> new Content(nudge.name(), null, HealthStockNudge.buttons(nudge));
            case "stock_count" -> HealthStockNudge.count(nudge);
            case "coffee" -> HealthCoffeeNudge.content(nudge);
            case "water" -> HealthWaterNudge.content(nudge);
            // An unknown kind throws, and show does not catch it.
            default -> throw new IllegalArgumentException("Unknown nudge");
        };
    }

    record Content(String title, String text, List<Button> buttons) {
    }

    /**
     * In the notifier, action is "count", "open" or "count_open" to launch a screen; any other
     * value is sent back as an answer.
     */
    record Button(String action, String label) {
    }
}
