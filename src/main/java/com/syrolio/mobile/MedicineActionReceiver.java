/*
 * Handles snooze, take and skip broadcasts coming from medicine notifications, the alarm screen
 * and widgets. Each broadcast is handled through MedicineTasks.run using the application context.
 * After a snooze or a saved answer, reminders are refreshed.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public class MedicineActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The application context outlives this onReceive call, unlike the receiver's context.
    Context app = context.getApplicationContext();
    MedicineTasks.run(this, () -> handle(app, intent));
  }

  private static void handle(Context context, Intent intent) {
    String action = intent.getAction();
    String day = MedicineClock.day(intent.getStringExtra(MedicineIntents.DAY));
    String time = MedicineClock.time(intent.getStringExtra(MedicineIntents.TIME));
    String[] uuids = intent.getStringArrayExtra(MedicineIntents.UUIDS);
    MedicineStore store = new MedicineStore(context);
    // MedicineClock returns null for an unusable day or time, and such broadcasts, unknown actions
    // and an unconfigured store are ignored.
    if (action == null || day == null || time == null || !store.configured()) return;
    // Missing uuids are passed on as null targets.
    List<String> targets = uuids == null ? null : Arrays.asList(uuids);
    // Widget-originated actions leave notifications alone.
    boolean widget = MedicineIntents.FROM_WIDGET.equals(intent.getStringExtra(MedicineIntents.FROM));
    switch (action) {
      case MedicineIntents.SNOOZE -> {
        MedicineLocal.snooze(context, day, time, targets);
        if (!widget) MedicineNotifier.cancel(context, day, time);
      }
      case MedicineIntents.TAKE, MedicineIntents.SKIP -> {
        String outcome = MedicineIntents.TAKE.equals(action) ? MedicinePlan.TAKEN : MedicinePlan.SKIPPED;
        // The answer is saved on the device first. If saving fails, the failure is reported
        // outside widgets, widgets are refreshed, and the reminder refresh is skipped.
        if (!MedicineDeviceAnswer.save(context, day, time, targets, outcome)) {
          if (!widget) MedicineNotifier.failed(context, day, time, targets);
          MedicineWidgets.refresh(context);
          return;
        }
        MedicineLocal.answer(context, day, time, targets, outcome);
        if (!widget) MedicineNotifier.cancel(context, day, time);
        MedicineSyncWorker.syncNow(context);
      }
      // Unknown actions return before the reminder refresh.
      default -> { return; }
    }
    MedicineReminders.refresh(context);
  }
}
