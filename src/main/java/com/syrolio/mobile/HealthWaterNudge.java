/*
 * Builds the water nudge, with a title of amount against goal in litres and buttons for drink
 * containers, padded with "In an hour" when fewer than three.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.List;

final class HealthWaterNudge {
  private HealthWaterNudge() {}

  static HealthNudgeWords.Content content(HealthNudge nudge) {
    List<HealthNudgeWords.Button> buttons = new ArrayList<>();
    // Exactly four containers show only the first two. Otherwise every container gets a button, so
    // three containers give three buttons and no "later", while one gives one plus "later".
    int containers = nudge.containers().size() == 4 ? 2 : nudge.containers().size();
    for (int index = 0; index < containers; index++) {
      HealthNudge.Container container = nudge.containers().get(index);
      buttons.add(new HealthNudgeWords.Button(
        "container:" + index,
        container.name() + " · " + container.sizeMl() + " ml"));
    }
    if (buttons.size() < 3) buttons.add(new HealthNudgeWords.Button("later", "In an hour"));
    return new HealthNudgeWords.Content(
      HealthNudgeWords.litres(nudge.amount()) + " L of " + HealthNudgeWords.litres(nudge.goal()),
      null,
      List.copyOf(buttons));
  }
}
