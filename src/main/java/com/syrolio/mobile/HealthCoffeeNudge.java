/*
 * Builds the fixed coffee prompt: no title, one question line and a single "coffee" action button.
 */
package com.syrolio.mobile;

import java.util.List;

final class HealthCoffeeNudge {
	private HealthCoffeeNudge() {
	}

	static HealthNudgeWords.Content content(HealthNudge n) {
		return new HealthNudgeWords.Content(null, "Had your coffee?",
				List.of(new HealthNudgeWords.Button("coffee", "Add a coffee")));
	}
}
