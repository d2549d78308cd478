/*
 * Supplies the widget list. Each factory caches rows built from the stored plan and turns each row
 * into a RemoteViews line, coloured by state and carrying click fill-ins. Rows are rebuilt when
 * the factory is created and whenever the provider reports changed data. getCount, getViewAt and
 * getItemId read only that cached list.
 */
package com.syrolio.mobile;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.util.List;

public final class AppointmentWidgetService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewsFactory() {
            // Always replaced by a whole new unmodifiable list and never changed in place.
            private List<AppointmentWidgetModel.Row> rows = List.of();
            @Override public void onCreate() { onDataSetChanged(); }
            @Override public void onDataSetChanged() {
                // Holds the store lock so the configuration check and the snapshot see the same
                // state; when unconfigured the list is empty and the widget shows its empty view.
                synchronized (AppointmentStore.LOCK) {
                    rows = AppointmentStore.credentials(getApplicationContext()).configured()
                            ? AppointmentWidgetModel.rows(new AppointmentStore(
                                    getApplicationContext()).snapshot(), LocalDate.now()) : List.of();
                }
            }
            @Override public void onDestroy() { rows = List.of(); }
            @Override public int getCount() { return rows.size(); }
            @Override public RemoteViews getViewAt(int position) {
                // Returns no view for a position outside the cached list, for example when the
                // rows changed after the count was read.
                if (position < 0 || position >= rows.size()) return null;
                AppointmentWidgetModel.Row row = rows.get(position);
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_appointment_row);
                view.setTextViewText(R.id.appointment_date, row.date());
                view.setTextViewText(R.id.appointment_name, row.title());
                view.setTextViewText(R.id.appointment_detail, row.detail());
                view.setTextViewText(R.id.appointment_state, row.label());
                // Tickable tasks show a checkbox in place of the state label; every other row
                // shows the label.
                view.setViewVisibility(R.id.appointment_state, row.tickable() ? View.GONE : View.VISIBLE);
                view.setViewVisibility(R.id.appointment_tick, row.tickable() ? View.VISIBLE : View.GONE);
                view.setTextViewText(R.id.appointment_tick, row.done() ? "☑" : "☐");
                view.setContentDescription(R.id.appointment_tick,
                        (row.done() ? "Untick " : "Tick ") + row.title());
                // Fill-ins merge into the provider's broadcast template: the tick sends the row id
                // as issue, and the rest of the row opens that row's identifier route.
                view.setOnClickFillInIntent(R.id.appointment_tick, new Intent()
                        .putExtra("action", "tick").putExtra("issue", row.id()));
                view.setOnClickFillInIntent(R.id.appointment_row_content, new Intent()
                        .putExtra("action", "open").putExtra("route", "issues/" + row.identifier()));
                // The four issue states get their own colours; anything else, including task and
                // to_book rows, uses the muted colour and the to-book background.
                int color = switch (row.state()) { case "ready" -> R.color.appointment_ready_fg;
                    case "not_ready" -> R.color.appointment_not_ready_fg;
                    case "done" -> R.color.appointment_done_fg;
                    case "cancelled" -> R.color.appointment_cancelled_fg;
                    default -> R.color.medicine_muted; };
                int background = switch (row.state()) { case "ready" -> R.drawable.appointment_ready;
                    case "not_ready" -> R.drawable.appointment_not_ready;
                    case "done" -> R.drawable.appointment_done;
                    case "cancelled" -> R.drawable.appointment_cancelled;
                    default -> R.drawable.appointment_to_book; };
                view.setInt(R.id.appointment_state, "setBackgroundResource", background);
                view.setTextColor(R.id.appointment_state, getColor(color));
                // Cancelled items have their title struck through.
                view.setInt(R.id.appointment_name, "setPaintFlags",
                        row.state().equals("cancelled") ? Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG
                                : Paint.ANTI_ALIAS_FLAG);
                return view;
            }
            @Override public RemoteViews getLoadingView() { return null; }
            @Override public int getViewTypeCount() { return 1; }
            // Ids are the row's issue or task id, so they stay the same across reloads, as
            // hasStableIds declares.
            @Override public long getItemId(int position) { return rows.get(position).id(); }
            @Override public boolean hasStableIds() { return true; }
        };
    }
}
