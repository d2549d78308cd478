/*
 * Draws the small medicine widgets: the doses waiting now with take, skip and snooze buttons,
 * otherwise the next dose and how long until it, or a prompt to turn reminders on.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Every placed small widget shows the same single rendering of the current snapshot.
 */
final class MedicineWidgets {
  private MedicineWidgets() {
  }

  /**
   * With no widgets placed it returns before any store or snapshot is read.
   */
  static void refresh(Context context) {
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final int[] ids = manager.getAppWidgetIds(new ComponentName(context, MedicineSmallWidgetProvider.class));
    if (ids.length == 0) return;
    // The views are built once and pushed to each widget id, so all instances always match.
    final RemoteViews views = draw(context);
    for (int id : ids) manager.updateAppWidget(id, views);
  }

  /**
   * Only one of three contents is shown. An unconfigured store shows the setup prompt. A slot with
   * open, unsnoozed doses shows the waiting view. Otherwise the nearest future pending dose is
   * shown, or the "nothing" text.
   */
  private static RemoteViews draw(Context context) {
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_medicine_small);
    // The title's click is set before branching, so every outcome opens the medicine screen.
    views.setOnClickPendingIntent(R.id.medicine_title, MedicineIntents.open(context, "medicine"));
    final MedicineStore store = new MedicineStore(context);
    if (!store.configured()) {
      views.setTextViewText(R.id.medicine_title, "Medicines");
      views.setTextViewText(R.id.medicine_detail, "Turn on Medicine reminders in Profile > This phone");
      buttons(views, false, false);
      return views;
    }
    final MedicineSnapshot snapshot = store.snapshot();
    final MedicineText words = new MedicineText(context::getString);
    final boolean names = snapshot.plan().settings().showNames();
    MedicinePlan.Dose next = null;
    // Doses are walked in plan order and the first slot with members returns at once, so a waiting
    // slot always beats any upcoming dose.
    for (MedicinePlan.Dose dose : snapshot.plan().doses()) {
      final List<MedicinePlan.Dose> members = MedicineGroup.members(snapshot, dose.day(), dose.time());
      if (!members.isEmpty()) {
        waiting(context, views, snapshot, words, members, names);
        return views;
      }
      // next keeps the earliest pending dose strictly after now. The strict < means a tie keeps
      // the earlier dose in plan order. Example: at 12:00 with an answered 08:00 dose and a
      // pending 20:00 dose, next is 20:00.
      final long at = MedicineClock.at(dose.day(), dose.time(), snapshot.zone());
      if (dose.pending() && at > snapshot.now()
          && (next == null || at < MedicineClock.at(next.day(), next.time(), snapshot.zone())))
        next = dose;
    }
    // Neither remaining outcome has anything to answer, so all three buttons are hidden.
    buttons(views, false, false);
    if (next == null) {
      views.setTextViewText(R.id.medicine_title, "Medicines");
      views.setTextViewText(R.id.medicine_detail, context.getString(R.string.medicine_nothing));
      return views;
    }
    // When names are hidden in the plan settings, a generic string replaces the medicine's title.
    views.setTextViewText(R.id.medicine_title,
        names ? next.medicine().title() : context.getString(R.string.medicine_hidden_name));
    // The detail gives the time and how long is left. For 20:00 at 18:30, words.in gets 5,400,000
    // ms.
    views.setTextViewText(R.id.medicine_detail, next.time() + MedicineText.DOT
        + words.in(MedicineClock.at(next.day(), next.time(), snapshot.zone()) - snapshot.now()));
    return views;
  }

  private static void waiting(Context context, RemoteViews views, MedicineSnapshot snapshot, MedicineText words,
                              List<MedicinePlan.Dose> members, boolean names) {
    final MedicinePlan.Dose first = members.get(0);
    final List<String> titles = new ArrayList<>();
    for (MedicinePlan.Dose dose : members) titles.add(dose.medicine().title());
    // The title is all members' titles joined, or, with names hidden, a generic line with the slot
    // time.
    views.setTextViewText(R.id.medicine_title, names ? MedicineText.join(titles, ", ")
        : context.getString(R.string.medicine_hidden, first.time()));
    // The previousShort part is added only when it is non-null.
    final String previous = words.previousShort(first);
    views.setTextViewText(R.id.medicine_detail, context.getString(R.string.medicine_due, first.time())
        + (previous == null ? "" : MedicineText.DOT + previous));
    final List<String> uuids = MedicineGroup.uuids(members);
    final Integer step = MedicineGroup.snoozeStep(snapshot, members);
    // Take and skip always show here; snooze shows only when some member still has a snooze step.
    buttons(views, true, step != null);
    // Each button carries the slot's day and time and the members' uuids, so an answer covers only
    // the doses shown, not snoozed or answered ones in the same slot.
    views.setOnClickPendingIntent(R.id.medicine_take, action(context, MedicineIntents.TAKE, first, uuids));
    views.setOnClickPendingIntent(R.id.medicine_skip, action(context, MedicineIntents.SKIP, first, uuids));
    views.setOnClickPendingIntent(R.id.medicine_snooze, action(context, MedicineIntents.SNOOZE, first, uuids));
  }

  /**
   * The broadcast is tagged FROM_WIDGET so the receiver knows where the answer came from.
   */
  private static PendingIntent action(Context context, String action, MedicinePlan.Dose slot, List<String> uuids) {
    return MedicineIntents.broadcast(context, MedicineIntents.action(context, action, MedicineIntents.FROM_WIDGET,
        slot.day(), slot.time(), uuids));
  }

  /**
   * Take and skip share one flag, while snooze has its own.
   */
  private static void buttons(RemoteViews views, boolean answer, boolean snooze) {
    views.setViewVisibility(R.id.medicine_take, answer ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.medicine_skip, answer ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.medicine_snooze, snooze ? View.VISIBLE : View.GONE);
  }
}
