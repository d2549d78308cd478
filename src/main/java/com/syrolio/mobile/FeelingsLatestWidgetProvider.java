/*
 * Drives the home-screen widget that shows today's most recent feeling. refresh builds one set of
 * views from the stored state and pushes it to every placed instance. onUpdate refreshes the other
 * Feelings widget and, when the device is configured, asks FeelingsWorker to run now. onDisabled
 * reschedules the midnight alarm.
 */
package com.syrolio.mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.time.ZoneId;

public final class FeelingsLatestWidgetProvider extends AppWidgetProvider {
    /**
     * True when at least one instance of this widget is on the home screen.
     */
    static boolean exists(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(
            new ComponentName(context, FeelingsLatestWidgetProvider.class)
        ).length > 0;
    }

    @Override
    public void onUpdate(
        Context context, AppWidgetManager manager, int[] ids
    ) {
        FeelingsWidgetProvider.refresh(context);
        if (new FeelingsStore(context).device.configured()) {
            FeelingsWorker.now(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. schedule cancels the midnight alarm and rearms
        // it only if the other widget kind is still placed.
        FeelingsMidnight.schedule(context);
    }

    static void refresh(Context context) {
        FeelingsStore store = new FeelingsStore(context);
        // The moment is read once and shared by all instances; an unconfigured device shows none.
        FeelingsLatest.Moment moment = store.device.configured()
            ? store.state().latest(System.currentTimeMillis(), ZoneId.systemDefault())
            : null;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(
            context, FeelingsLatestWidgetProvider.class
        ));
        for (int id : ids) {
            RemoteViews view = new RemoteViews(
                context.getPackageName(), R.layout.widget_feelings_latest
            );
            view.setOnClickPendingIntent(
                R.id.feelings_latest,
                MedicineIntents.open(
                    context, "health/feelings/check-in?from=widget"
                )
            );
            // Shows one of three texts: the feeling's name, "Nothing yet today" when configured
            // with no moment, or the sign-in prompt.
            view.setTextViewText(
                R.id.latest_name,
                moment != null
                    ? moment.feeling().name()
                    : store.device.configured()
                        ? "Nothing yet today"
                        : "Open Syrolio and sign in to use Feelings."
            );
            view.setTextColor(
                R.id.latest_name, moment == null
                    ? context.getColor(R.color.feelings_muted)
                    : FeelingsGlyph.colour(context, moment.feeling().colour())
            );
            view.setTextViewText(
                R.id.latest_time, moment == null ? ""
                    : FeelingsPlan.clock(moment.at(), ZoneId.systemDefault())
            );
            // Without a moment, the icon slot shows the dashed empty ring.
            view.setImageViewBitmap(
                R.id.latest_icon, moment == null
                    ? FeelingsGlyph.empty(context)
                    : FeelingsGlyph.draw(context, moment.feeling())
            );
            manager.updateAppWidget(id, view);
        }
    }
}
