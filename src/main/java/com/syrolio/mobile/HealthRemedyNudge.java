/*
 * Builds the remedy follow-up: a question naming the remedy, the time it was taken in the given
 * zone, and "yes", "partly" and "no" answer buttons.
 */
package com.syrolio.mobile;

import java.time.ZoneId;
import java.util.List;

final class HealthRemedyNudge {
  private HealthRemedyNudge() {}

  static HealthNudgeWords.Content content(HealthNudge nudge, ZoneId zone) {
    return new HealthNudgeWords.Content(
      "Did " + nudge.remedy() + " help?",
      "Taken at " + HealthNudgeWords.time(nudge.usedAt(), zone),
      List.of(
        new HealthNudgeWords.Button("yes", "Yes"),
        new HealthNudgeWords.Button("partly", "Partly"),
        new HealthNudgeWords.Button("no", "No")
      ));
  }
}
