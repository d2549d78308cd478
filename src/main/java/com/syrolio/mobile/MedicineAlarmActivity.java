/*
 * Shows a full-screen medicine alarm over the lock screen for the dose slot named by the "day" and
 * "time" extras. read takes the slot from each intent, and render rebuilds every view from the
 * current MedicineStore snapshot, closing the screen once the slot has no doses. While the
 * activity is started, a non-exported CHANGED receiver re-renders it, so answers given elsewhere
 * update or dismiss it. Take and skip send the same action broadcast a notification would, then
 * finish.
 */
package com.syrolio.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

public class MedicineAlarmActivity extends Activity {
  /**
   * Null when the extra is missing or invalid, which makes render finish the activity.
   */
  private String day;
  private String time;

  /**
   * Registered in onStart and unregistered in onStop, so registrations stay balanced.
   */
  private final BroadcastReceiver changes = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      render();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // API 27 added these window methods, and older versions use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    setContentView(R.layout.activity_medicine_alarm);
    // Rendering waits for onStart, which follows.
    read(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest slot.
    setIntent(intent);
    read(intent);
    render();
  }

  @Override
  protected void onStart() {
    super.onStart();
    ContextCompat.registerReceiver(
      this,
      changes,
      new IntentFilter(MedicineIntents.CHANGED),
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
    // Rendering on every start picks up changes broadcast while the activity was stopped.
    render();
  }

  @Override
  protected void onStop() {
    unregisterReceiver(changes);
    super.onStop();
  }

  private void read(Intent intent) {
    day = MedicineClock.day(intent.getStringExtra(MedicineIntents.DAY));
    time = MedicineClock.time(intent.getStringExtra(MedicineIntents.TIME));
  }

  private void render() {
    MedicineStore store = new MedicineStore(this);
    MedicineSnapshot snapshot = store.snapshot();
    // An unknown slot or an unconfigured store yields no doses, which closes the screen.
    List<MedicinePlan.Dose> members =
      day == null || time == null || !store.configured()
        ? Collections.emptyList()
        : MedicineGroup.members(snapshot, day, time);
    if (members.isEmpty()) {
      finish();
      return;
    }
    MedicineText medicineText = new MedicineText((id, args) -> getString(id, args));
    MedicineNotificationText.Content content = MedicineNotificationText.screen(
      medicineText,
      members,
      snapshot.plan().settings().showNames(),
      snapshot.today()
    );
    // The header reads critical only when MedicineGroup classes the group as CRITICAL, and
    // otherwise uses the last-reminder text.
    boolean critical = MedicineGroup.kind(snapshot, members) == MedicineAlerts.Kind.CRITICAL;
    text(R.id.alarm_kind, getString(critical
      ? R.string.medicine_alarm_critical
      : R.string.medicine_alarm_last));
    text(R.id.alarm_title, content.title());
    text(R.id.alarm_detail, MedicineText.join(content.lines(), "\n"));
    text(R.id.alarm_notice, MedicineText.join(content.notices(), "\n"));
    text(R.id.alarm_sentence, snapshot.plan().settings().alarmSentence());

    ImageView glyph = findViewById(R.id.alarm_glyph);
    // The 96-size glyph appears only for a single dose with names shown.
    boolean single = members.size() == 1;
    glyph.setVisibility(single && snapshot.plan().settings().showNames() ? View.VISIBLE : View.GONE);
    if (single && snapshot.plan().settings().showNames()) {
      glyph.setImageBitmap(MedicineGlyph.draw(this, members.get(0).medicine(), 96));
    }
    // Targets are fixed at render time, so the buttons answer exactly the doses displayed.
    List<String> targets = MedicineGroup.uuids(members);
    Button take = findViewById(R.id.alarm_take);
    take.setText(MedicineNotificationText.takeLabel(medicineText, members.size()));
    take.setOnClickListener(view -> answer(MedicineIntents.TAKE, targets));
    Button skip = findViewById(R.id.alarm_skip);
    // A single dose can be skipped here. Several doses send the user to the app's medicine section
    // to choose, and this screen closes.
    if (single) {
      skip.setText(R.string.medicine_skip_this_dose);
      skip.setOnClickListener(view -> answer(MedicineIntents.SKIP, targets));
    } else {
      skip.setText(R.string.medicine_choose);
      skip.setOnClickListener(view -> {
        startActivity(MedicineIntents.app(this, "medicine"));
        finish();
      });
    }
  }

  /**
   * A null or empty value hides the view instead of leaving a blank row.
   */
  private void text(int id, String value) {
    TextView view = findViewById(id);
    view.setText(value);
    view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void answer(String action, List<String> uuids) {
    // The "notification" source is not "widget", so the receiver also cancels the matching
    // notification.
    sendBroadcast(MedicineIntents.action(this, action, MedicineIntents.FROM_NOTIFICATION, day, time, uuids));
    finish();
  }
}
