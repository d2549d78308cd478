/*
 * Builds stock nudge content. count asks the user to count remaining medicine and offers now, in
 * an hour or tomorrow. buttons gives the follow-up actions for the same nudge.
 */
package com.syrolio.mobile;

import java.util.ArrayList;
import java.util.List;

final class HealthStockNudge {
  private HealthStockNudge() {}

  static List<HealthNudgeWords.Button> buttons(HealthNudge nudge) {
    List<HealthNudgeWords.Button> buttons = new ArrayList<>();
    // The "pack" button appears only when the nudge carries a pack size. "count_open" always comes
    // last, and the returned list is unmodifiable.
    if (nudge.pack() != null) {
      buttons.add(new HealthNudgeWords.Button("pack",
        "Bought a box of " + MedicineText.count(nudge.pack())));
    }
    buttons.add(new HealthNudgeWords.Button("count_open", "Count again"));
    return List.copyOf(buttons);
  }

  static HealthNudgeWords.Content count(HealthNudge nudge) {
    return new HealthNudgeWords.Content(
      nudge.name(),
      "Count what is left of your medicines.",
      List.of(
        new HealthNudgeWords.Button("count", "Count now"),
        new HealthNudgeWords.Button("later", "In an hour"),
        new HealthNudgeWords.Button("tomorrow", "Tomorrow")
      ));
  }
}
