/*
 * Builds notification text for an ongoing episode: a subtitle with its start time, plus the remedy
 * last taken if any, and "ended" and "choose" buttons.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

final class HealthEpisodeNudge {
	static final String OTHER_LABEL = "Other";
	static final String CHOICE_TEXT = "Choose a remedy", CHOICE_TITLE = "What did you take?";

	private HealthEpisodeNudge() {
	}

	static HealthNudgeWords.Content content(HealthNudge n, long now, ZoneId zone) {
		var start = Instant.ofEpochMilli(n.startedAt()).atZone(zone);
		// Start time shows only hours and minutes when it falls on today's date in zone; otherwise
		// the weekday is prefixed, e.g. "Since Tue 14:05".
		var sameDay = start.toLocalDate().equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate());
		var sub = "Since " + start.format(DateTimeFormatter
				.ofPattern(sameDay ? "HH:mm" : "EEE HH:mm", Locale.ENGLISH));
		// usedAt null means no remedy has been recorded, so the subtitle stops at the start time.
		if (n.usedAt() != null)
			sub += MedicineText.DOT + n.remedy() + " at "
					+ HealthNudgeWords.time(n.usedAt(), zone);
		return new HealthNudgeWords.Content(n.name(), sub,
				List.of(new HealthNudgeWords.Button("ended", "It ended"),
						new HealthNudgeWords.Button("choose", "Took something")));
	}
}
