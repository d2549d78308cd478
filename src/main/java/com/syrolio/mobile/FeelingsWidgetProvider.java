/*
 * Renders the Feelings home-screen widget as a grid of feeling buttons, three to a row, each
 * opening FeelingsPressActivity with a JSON snapshot of its feeling. Every system callback funnels
 * into refresh, which reads the store and the latest moment under FeelingsStore.LOCK, sizes the
 * grid from the widget's reported height and font scale, and pushes one layout to every placed
 * instance. refresh also refreshes FeelingsLatestWidgetProvider and calls
 * FeelingsMidnight.schedule, so callers need only this one entry point. Until the device is
 * configured the grid stays empty and a sign-in prompt shows instead.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeelingsWidgetProvider extends AppWidgetProvider {
    /**
     * True when at least one instance of this widget is placed on any home screen.
     */
    static boolean exists(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FeelingsWidgetProvider.class)).length > 0;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        refresh(context);
        // Besides redrawing from stored data, asks for a fresh sync once the device is configured;
        // the worker needs a network, so the redraw never waits on it.
        if (new FeelingsStore(context).device.configured()) FeelingsWorker.now(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager manager, int widgetId, Bundle options) {
        refresh(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed, so the midnight scheduling is recomputed with no
        // Feelings widget left.
        FeelingsMidnight.schedule(context);
    }

    static void refresh(Context context) {
        // Holding the store lock keeps the state read here consistent with FeelingsWorker, which
        // checks the pending queue under the same lock.
        synchronized (FeelingsStore.LOCK) {
            FeelingsStore store = new FeelingsStore(context);
            FeelingsState state = store.state();
            FeelingsLatest.Moment latest =
                    state.latest(System.currentTimeMillis(), ZoneId.systemDefault());
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // An unconfigured device renders no feelings even if old state remains, so the empty
            // text below is the only content.
            List<FeelingsPlan.Feeling> feelings =
                    store.device.configured() ? state.feelings() : Collections.emptyList();
            for (int id :
                    manager.getAppWidgetIds(new ComponentName(context, FeelingsWidgetProvider.class))) {
                RemoteViews views =
                        new RemoteViews(context.getPackageName(), R.layout.widget_feelings);
                views.setOnClickPendingIntent(
                        R.id.feelings_title,
                        MedicineIntents.open(context, "health/feelings"));
                // The empty text shows only when there is nothing to draw; its wording depends on
                // whether the device is configured.
                views.setViewVisibility(R.id.feelings_empty, feelings.isEmpty() ? View.VISIBLE : View.GONE);
                views.setTextViewText(
                        R.id.feelings_empty,
                        store.device.configured()
                                ? "Add your feelings in Syrolio."
                                : "Open Syrolio and sign in to use Feelings.");
                // Rows are rebuilt from scratch on each refresh, so earlier rows never pile up.
                views.removeAllViews(R.id.feelings_rows);
                boolean landscape =
                        context.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE;
                // Launchers report the landscape height as the minimum and the portrait height as
                // the maximum, so the option matching the current orientation is read; 331 dp is
                // used when the option is missing.
                String heightOption =
                        landscape
                                ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
                int height =
                        manager.getAppWidgetOptions(id)
                                .getInt(heightOption, 331);
                float scale = context.getResources().getConfiguration().fontScale;
                // A button is 76 dp scaled up by the font scale but never smaller; for example, a
                // scale of 1.3 gives round(98.8) = 99 dp.
                int minimumHeight = Math.max(76, Math.round(76 * scale));
                // Subtracts 66 dp of fixed chrome and fits rows of button height plus a 6 dp gap;
                // at 331 dp and scale 1 this is 265 / 82 = 3 rows, and any height under 66 dp
                // clamps to 0.
                int maxRows = Math.max(0, (height - 66) / (minimumHeight + 6));
                // Rows needed is the feeling count divided by three rounded up, e.g. 7 feelings
                // give 9 / 3 = 3; feelings past maxRows × 3 are not drawn.
                int rows = Math.min(maxRows, (feelings.size() + 2) / 3);
                for (int row = 0; row < rows; row++) {
                    RemoteViews line =
                            new RemoteViews(
                                    context.getPackageName(), R.layout.widget_feelings_row);
                    // A 6 dp bottom gap, converted to pixels, separates rows; the last row gets
                    // none so no space trails the grid.
                    int gap =
                            row + 1 < rows
                                    ? Math.round(
                                            6 * context.getResources().getDisplayMetrics().density)
                                    : 0;
                    line.setViewPadding(R.id.feelings_row, 0, 0, 0, gap);
                    for (int column = 0; column < 3; column++) {
                        int index = row * 3 + column;
                        // Unfilled columns in the last row get a spacer so the buttons keep a
                        // third of the width each.
                        RemoteViews cell =
                                index < feelings.size()
                                        ? button(context, feelings.get(index), latest)
                                        : new RemoteViews(
                                                context.getPackageName(),
                                                R.layout.widget_feeling_space);
                        // The dp height is converted to pixels with the display density before
                        // being applied.
                        cell.setInt(
                                R.id.feeling_button,
                                "setMinimumHeight",
                                Math.round(
                                        minimumHeight
                                                * context.getResources()
                                                        .getDisplayMetrics()
                                                        .density));
                        line.addView(R.id.feelings_row, cell);
                    }
                    views.addView(R.id.feelings_rows, line);
                }
                manager.updateAppWidget(id, views);
            }
            // The sibling widget and the midnight schedule depend on the same state, so they are
            // refreshed while the lock is still held.
            FeelingsLatestWidgetProvider.refresh(context);
            FeelingsMidnight.schedule(context);
        }
    }

    private static RemoteViews button(
            Context context,
            FeelingsPlan.Feeling feeling,
            FeelingsLatest.Moment latest) {
        RemoteViews button =
                new RemoteViews(
                        context.getPackageName(), R.layout.widget_feeling_button);
        // A feeling counts as tapped when it is the latest moment's feeling, compared by uuid; a
        // null latest means none is.
        boolean tapped = latest != null && latest.feeling().uuid().equals(feeling.uuid());
        // The tapped button is drawn in the background colour over the filled border variant,
        // while the others use the feeling's own colour.
        int colour =
                tapped
                        ? context.getColor(R.color.feelings_background)
                        : FeelingsGlyph.colour(context, feeling.colour());
        button.setImageViewBitmap(
                R.id.feeling_border, FeelingsGlyph.border(context, feeling.colour(), tapped));
        button.setImageViewBitmap(R.id.feeling_icon, FeelingsGlyph.draw(context, feeling, colour));
        button.setTextViewText(R.id.feeling_name, feeling.name());
        button.setTextColor(R.id.feeling_name, colour);
        // The time label and its spoken form appear only on the tapped button.
        String time =
                tapped ? FeelingsPlan.clock(latest.at(), ZoneId.systemDefault()) : "";
        button.setTextViewText(R.id.feeling_time, time);
        button.setTextColor(R.id.feeling_time, colour);
        button.setViewVisibility(R.id.feeling_time, tapped ? View.VISIBLE : View.GONE);
        button.setContentDescription(
                R.id.feeling_button,
                feeling.name() + (tapped ? ", latest today at " + time : ""));
        try {
            // The snapshot lets the press activity act on the feeling as drawn, even if the store
            // has since changed.
            JSONObject snapshot =
                    new JSONObject()
                            .put("uuid", feeling.uuid())
                            .put("name", feeling.name())
                            .put("icon", feeling.icon())
                            .put("colour", feeling.colour())
                            .put("order", feeling.order());
            // Each feeling gets its own data URI, which keeps the PendingIntents apart even though
            // every one uses request code 0.
            Intent intent =
                    new Intent(context, FeelingsPressActivity.class)
                            .setData(Uri.parse("syrolio-feelings://press/" + feeling.uuid()))
                            .putExtra("snapshot", snapshot.toString());
            // FLAG_UPDATE_CURRENT swaps in the latest snapshot extra for an existing intent with
            // the same URI.
            button.setOnClickPendingIntent(
                    R.id.feeling_button,
                    PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
            return button;
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and ends the refresh.
            throw new IllegalArgumentException(e);
        }
    }
}
