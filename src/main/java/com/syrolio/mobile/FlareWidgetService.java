/*
 * Supplies the rows of a home-screen collection widget for the widget id passed in the intent.
 * onDataSetChanged rebuilds the whole row list from FlareWidgetModel while holding
 * HealthNudges.LOCK. getCount and getViewAt then read that list. Each row shows a name, a detail
 * and a tick. Only rows with an open, unfinished alert get a click fill-in carrying the alert id,
 * token and remedy.
 */
package com.syrolio.mobile;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

public final class FlareWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Extra "widget" picks which widget's selection to load; a missing extra reads as 0.
		var widget = intent.getIntExtra("widget", 0);
		return new RemoteViewsFactory() {
			// Starts empty so getCount returns 0 before the first onDataSetChanged; it is replaced
			// as a whole, never mutated.
			private List<FlareWidgetModel.Row> rows = List.of();

			public void onCreate() {
			}

			public void onDataSetChanged() {
				synchronized (HealthNudges.LOCK) {
					rows = FlareWidgetModel.rows(FlareWidgetProvider.selected(FlareWidgetService.this, widget));
				}
			}

			public void onDestroy() {
			}

			public int getCount() {
				return rows.size();
			}

			public RemoteViews getViewAt(int position) {
				// Guards against a host asking for a position the latest reload no longer has;
				// null is returned instead of throwing.
				if (position < 0 || position >= rows.size())
					return null;
				var row = rows.get(position);
				var view = new RemoteViews(getPackageName(), R.layout.widget_flare_row);
				view.setTextViewText(R.id.flare_name, row.name());
				view.setTextViewText(R.id.flare_detail, row.detail());
				view.setTextViewText(R.id.flare_tick,
						row.alert() == null ? "" : row.done() ? "\u2611" : "\u2610");
				view.setContentDescription(R.id.flare_tick,
						(row.done() ? "Done: " : "Mark done: ") + row.name());
				// Done rows and rows without an alert get no fill-in intent, so tapping their tick
				// sends nothing.
				if (row.alert() != null && !row.done())
					view.setOnClickFillInIntent(R.id.flare_tick,
							new Intent().putExtra("id", row.alert().id())
									.putExtra("token", row.alert().token())
									.putExtra("remedy", row.remedy()));
				return view;
			}

			public RemoteViews getLoadingView() {
				return null;
			}

			public int getViewTypeCount() {
				return 1;
			}

			// Ids are just positions and hasStableIds is false, so a reload that reorders rows is
			// not taken as the same items.
			public long getItemId(int position) {
				return position;
			}

			public boolean hasStableIds() {
				return false;
			}
		};
	}
}
