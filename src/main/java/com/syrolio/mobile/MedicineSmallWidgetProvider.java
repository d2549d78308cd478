/*
 * Redraws every medicine widget through MedicineWidgets whenever Android sends this widget an
 * update, ignoring the given ids.
 */
package com.syrolio.mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Refreshes the medicine widgets when the small widget is updated. */
public class MedicineSmallWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        MedicineWidgets.refresh(context);
    }
}
