/*
 * Rebuilds every placed appointment widget: a header click opens the calendar, the list is filled
 * by AppointmentWidgetService, and row taps are broadcast to AppointmentActionReceiver. Finally it
 * tells every list to reload its rows.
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

public final class AppointmentWidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { refresh(c); }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        refresh(c);
    }

    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, AppointmentWidgetProvider.class));
        for (int id : ids) {
            RemoteViews root = new RemoteViews(context.getPackageName(), R.layout.widget_appointments);
            root.setOnClickPendingIntent(R.id.appointment_header, MedicineIntents.open(context,
                    "issues/calendar"));
            Intent service = new Intent(context, AppointmentWidgetService.class)
                    .setData(Uri.parse("syrolio-appointment://widget/" + id));
            root.setRemoteAdapter(R.id.appointment_rows, service);
            root.setEmptyView(R.id.appointment_rows, R.id.appointment_empty);
            root.setTextViewText(R.id.appointment_empty, AppointmentStore.credentials(context)
                    .configured() ? "Nothing in the next two weeks"
                    : "Turn on Appointment reminders in Profile > This phone");

            Intent action = new Intent(context, AppointmentActionReceiver.class)
                    .setData(Uri.parse("syrolio-appointment://widget-actions/" + id));
            // The request code and data URI are per widget, so templates do not overwrite each
            // other; FLAG_MUTABLE lets the rows' fill-in intents add their extras.
            root.setPendingIntentTemplate(R.id.appointment_rows, PendingIntent.getBroadcast(
                    context, id, action, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_MUTABLE));
            manager.updateAppWidget(id, root);
        }
        // Triggers onDataSetChanged in each widget's list factory so its rows are rebuilt from the
        // store.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.appointment_rows);
    }
}
