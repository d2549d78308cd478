/*
 * Draws the flare widgets and ties each one to a symptom from the stored plan. refresh builds each
 * widget's header, add button, and row list served by FlareWidgetService. It also sets a mutable
 * template that sends row presses to FlareReceiver as done. The PINNED broadcast and the configure
 * activity write flare-widget:<id>, selected reads it back, and onDeleted removes it.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

public final class FlareWidgetProvider extends AppWidgetProvider {

  /**
   * The intent for this action carries the widget id and the symptom uuid to bind.
   */
  static final String PINNED =
          "com.syrolio.mobile.flare.PINNED";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Calling super keeps the standard widget callbacks working for every other action.
    super.onReceive(context, intent);
    if (!PINNED.equals(intent.getAction())) return;
    var widgetId =
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    var symptom = intent.getStringExtra("symptom");
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || symptom == null) return;
    var store = new FlareStore(context);
    // The symptom is bound only if the current plan has a widget entry for it; otherwise the
    // broadcast is ignored.
    for (int i = 0; i < store.plan().widgets().length(); i++) {
      var candidate = store.plan().widgets().optJSONObject(i);
      if (!symptom.equals(candidate.optString("symptom_uuid"))) continue;
      store.health.prefs.edit()
              .putString("flare-widget:" + widgetId, symptom)
              .commit();
      refresh(context);
      return;
    }
  }

  @Override
  public void onUpdate(
      Context context, AppWidgetManager manager, int[] ids) {
    // Redraws every flare widget, not only ids, and sets the midnight refresh again.
    refresh(context);
    FlareSchedule.midnight(context);
    HealthNudgeWorker.now(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context context,
      AppWidgetManager manager,
      int widget,
      Bundle options) {
    refresh(context);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    // Removes the symptom binding of each deleted widget in one commit.
    var edit = new HealthNudgeStore(context).prefs.edit();
    for (var id : ids) edit.remove("flare-widget:" + id);
    edit.commit();
  }

  static JSONObject selected(Context context, int widget) {
    var store = new FlareStore(context);
    var widgets = store.plan().widgets();
    // Returns null when the widget is unbound or its symptom is no longer in the plan.
    var selected = store.health.prefs.getString("flare-widget:" + widget, "");
    for (var i = 0; i < widgets.length(); i++) {
      var candidate = widgets.optJSONObject(i);
      if (selected.equals(candidate.optString("symptom_uuid"))) return candidate;
    }
    return null;
  }

  static void refresh(Context context) {
    var manager = AppWidgetManager.getInstance(context);
    var ids =
            manager.getAppWidgetIds(new ComponentName(context, FlareWidgetProvider.class));
    for (var widget : ids) {
      var selected = selected(context, widget);
      // An unbound widget falls back to the Flares header and links to the symptom list.
      var symptom = selected == null ? "" : selected.optString("symptom_uuid");
      var views = new RemoteViews(context.getPackageName(), R.layout.widget_flares);
      views.setTextViewText(R.id.flare_header, selected == null ? "Flares" : selected.optString("name"));
      views.setOnClickPendingIntent(
              R.id.flare_header,
              MedicineIntents.open(
                      context,
                      symptom.isEmpty() ? "symptoms" : "symptoms/" + symptom));
      views.setOnClickPendingIntent(
              R.id.flare_add,
              MedicineIntents.open(
                      context,
                      symptom.isEmpty() ? "symptoms" : "symptoms/" + symptom + "/new"));
      // The data URI includes the widget id, so each widget's adapter intent stays distinct.
      var list = new Intent(context, FlareWidgetService.class)
              .putExtra("widget", widget)
              .setData(Uri.parse("syrolio-flare://widget/" + widget));
      views.setRemoteAdapter(R.id.flare_rows, list);
      // The widget id is used both in the data URI and as the request code, so each widget gets
      // its own template. FlareReceiver handles done through answer.
      var action = new Intent(context, FlareReceiver.class)
              .setAction("done")
              .setData(Uri.parse("syrolio-flare://widget-actions/" + widget));
      // Mutable so each row can fill in its own id, token and remedy.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
      views.setPendingIntentTemplate(
              R.id.flare_rows, PendingIntent.getBroadcast(context, widget, action, flags));
      manager.updateAppWidget(widget, views);
    }
    // Tells every list to reload its rows after the views are replaced.
    manager.notifyAppWidgetViewDataChanged(ids, R.id.flare_rows);
  }
}
