/*
 * Lets the user choose which symptom a newly placed flare widget shows, saves it under
 * flare-widget:<widget id> and redraws widgets. The result stays cancelled unless a symptom is
 * picked, so the host drops the widget when the user backs out or no symptom exists.
 */
package com.syrolio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

public final class FlareWidgetConfigure extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Set first, so every early finish reports cancellation.
    setResult(RESULT_CANCELED);
    var widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    if (widget == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }
    var store = new FlareStore(this);
    var widgets = store.plan().widgets();
    if (widgets.length() == 0) {
      new AlertDialog.Builder(this)
          .setMessage("Open Syrolio and set up a symptom first.")
          .setPositiveButton("Open Syrolio", (dialog, which) -> {
            startActivity(MedicineIntents.app(this, "symptoms"));
            finish();
          })
          .setOnCancelListener(dialog -> finish())
          .show();
      return;
    }
    var names = new String[widgets.length()];
    for (var i = 0; i < names.length; i++) names[i] = widgets.optJSONObject(i).optString("name");
    new AlertDialog.Builder(this)
        .setTitle("Flares")
        .setItems(names, (dialog, which) -> {
          store.health.prefs.edit()
              .putString("flare-widget:" + widget, widgets.optJSONObject(which).optString("symptom_uuid"))
              .commit();
          FlareWidgetProvider.refresh(this);
          // The host keeps the widget only on RESULT_OK with its widget id.
          setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
          finish();
        })
        .setOnCancelListener(dialog -> finish())
        .show();
  }
}
