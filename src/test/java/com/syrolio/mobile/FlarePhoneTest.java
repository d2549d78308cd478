/*
 * Robolectric tests of flare reminders, run against the host's server. They cover the Done, later
 * and still actions on flare notifications and a failed answer re-posted with its reason. They
 * also cover the comingUp list, sound picking and preview, and sample levels. The last tests cover
 * a pinned widget with its midnight alarm, a configured widget's rows and tick, and where
 * notification settings lead. Most tests start from healthPlanDue and look up notifications by the
 * tag "flare:" plus the alert id, with notification id 0.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.syrolio.stubs.AppHost;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class FlarePhoneTest extends AppTest {
  /**
   * The comingUp and settings-link checks expect this uuid to own treatment:1 in the seed.
   */
  private static final String SYMPTOM = "0b9e7c3a-5d21-4f6e-9a8b-1c2d3e4f5a6b";

  private ShadowAlarmManager.ScheduledAlarm midnightAlarm() {
    return scheduled(timer -> "midnight".equals(timer.getAction()));
  }

  private String header(int widget) {
    return ((TextView) shadowOf(AppWidgetManager.getInstance(host.context)).getViewFor(widget)
        .findViewById(R.id.flare_header)).getText().toString();
  }

  /** The notification posted for this flare alert, or null. */
  private Notification flare(String id) {
    // Flare notifications are posted under the tag "flare:<alert id>" with id 0, so a null here
    // means the alert's notification is gone.
    return shadowOf(host.context.getSystemService(NotificationManager.class)).getNotification("flare:" + id, 0);
  }

  @Test
  public void treatmentReminderDoneClosesTheAlertOnTheServer() throws Exception {
    healthPlanDue();

    Notification treatment = flare("treatment:1");
    assertEquals("Done", treatment.actions[0].title.toString());
    treatment.actions[0].actionIntent.send();
    // seed() hands back the server's live object, and the server removes answered alerts from this
    // same array. Taking it before the wait therefore still shows the change afterwards.
    JSONArray alerts = host.server.seed().getJSONArray("alerts");
    await(() -> flare("treatment:1") == null);
    // A done answer without remedy_uuid marks every item of the alert done, so the server removes
    // treatment:1 and only check:1 is left.
    assertEquals("check:1", alerts.getJSONObject(0).getString("id"));
    assertEquals(1, alerts.length());
    assertNull(flare("treatment:1"));
  }

  @Test
  public void laterAndStillAnswersMoveTheAlertsOnTheServer() throws Exception {
    healthPlanDue();
    JSONArray alerts = host.server.seed().getJSONArray("alerts");
    String treatmentAt = alerts.getJSONObject(0).getString("at");
    String checkAt = alerts.getJSONObject(1).getString("at");
    assertEquals("In an hour", flare("treatment:1").actions[1].title.toString());
    flare("treatment:1").actions[1].actionIntent.send();
    assertEquals("Still flaring", flare("check:1").actions[0].title.toString());
    flare("check:1").actions[0].actionIntent.send();
    await(() -> flare("treatment:1") == null && flare("check:1") == null);
    // The server moves a "later" answer exactly 3600 s past the stored time, for example 10:00:00Z
    // becomes 11:00:00Z.
    assertEquals(Instant.parse(treatmentAt).plusSeconds(3600).toString(), alerts.getJSONObject(0).getString("at"));
    // "Still" sets the time to now plus 86 400 s, not the old time plus, so only a lower bound is
    // checked. It holds while the seeded check time is less than 6 400 s before the answer.
    assertTrue(Instant.parse(alerts.getJSONObject(1).getString("at")).isAfter(Instant.parse(checkAt).plusSeconds(80_000)));
    assertNull(flare("check:1"));
  }

  @Test
  public void unsentAnswerIsPostedAgainWithItsReason() throws Exception {
    healthPlanDue();
    // With the server stopped, the Done answer cannot be sent. The notification is expected to
    // come back with the reason on a new line after its text.
    host.server.close();
    flare("treatment:1").actions[0].actionIntent.send();
    await(() -> String.valueOf(flare("treatment:1").extras.get(Notification.EXTRA_TEXT)).contains("Could not save"));
    assertTrue(String.valueOf(flare("treatment:1").extras.get(Notification.EXTRA_TEXT))
        .endsWith("\nCould not save. Check your connection and try again."));
  }

  @Test
  public void comingUpListsTheSymptomsLaterTreatments() throws Exception {
    host.call("HealthNudges", "configure", host.setup("health_key"));
    // Index 0 of the seeded alerts is treatment:1. Moving it two hours ahead makes it a later
    // treatment for the comingUp call.
    host.server.seed().getJSONArray("alerts").getJSONObject(0).put("at", Instant.now().plusSeconds(7200).toString());
    JSONArray treatments = host.call("FlarePhone", "comingUp", new JSObject().put("symptomUuid", SYMPTOM))
        .getJSONArray("treatments");
    assertEquals(1, treatments.length());
    assertEquals("treatment:1", treatments.getJSONObject(0).getString("id"));
  }

  @Test
  public void pickedSoundIsKeptAndPreviewed() throws Exception {
    JSObject symptom = new JSObject().put("symptomUuid", SYMPTOM);
    assertEquals("Soft chime", host.call("FlarePhone", "sound", symptom).getString("name"));
    AtomicReference<JSONObject> picked = host.send("FlarePhone", "pickSound", symptom);
    AppHost.idle();
    ShadowActivity activity = shadowOf(host.activity);
    // Picking a sound starts the system ringtone picker for a result; the test answers that result
    // itself.
    Intent picker = activity.getNextStartedActivityForResult().intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // Picking Silent returns no ringtone.
    activity.receiveResult(picker, Activity.RESULT_OK, new Intent());
    await(() -> picked.get() != null);
    assertEquals("Silent", picked.get().getString("name"));
    assertEquals("Silent", host.call("FlarePhone", "sound", symptom).getString("name"));

    // put changes the same JSObject, so from here on the symptom argument also carries level and
    // vibrate.
    host.call("FlarePhone", "preview", symptom.put("level", "gentle").put("vibrate", true));
    // The gentle level with vibrate on is expected to vibrate for 180 ms in total.
    assertEquals(180, shadowOf(host.context.getSystemService(Vibrator.class)).getMilliseconds());
  }

  @Test
  public void sampleRefusesAnUnknownLevel() throws Exception {
    JSObject sample = new JSObject().put("symptomUuid", SYMPTOM).put("level", "blaring");
    // An unknown level is rejected with an error message, and nothing is posted for it.
    assertEquals("Could not send the sample reminder.", host.call("FlarePhone", "sample", sample).optString("error"));
    // put replaces the level on the same object, so this second call differs only in level.
    assertEquals("{}", host.call("FlarePhone", "sample", sample.put("level", "gentle")).toString());
    // Only the accepted sample posted a notification, so index 0 is that one.
    assertEquals("Flare reminders", String.valueOf(shadowOf(host.context.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0).extras.get(Notification.EXTRA_TITLE)));
  }

  @Test
  public void pinnedWidgetShowsItsSymptomAndItsMidnightAlarmRenews() throws Exception {
    healthPlanDue();
    // The shadow must report pin support, or pinWidget would not report the request as made.
    shadowOf(AppWidgetManager.getInstance(host.context)).setRequestPinAppWidgetSupported(true);
    assertTrue(host.call("FlarePhone", "pinWidget", new JSObject().put("symptomUuid", SYMPTOM)).getBoolean("requested"));
    int widget = AppWidgetManager.getInstance(host.context)
        .getAppWidgetIds(new ComponentName(host.context, FlareWidgetProvider.class))[0];
    assertEquals("Migraine", header(widget));
    // The system then asks the new widget's provider for its first update.
    host.context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setClass(host.context, FlareWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
    AppHost.idle();
    // Waits until every run of the unique work "syrolio-health-nudges-now" has finished, so the
    // widget's first update has been done.
    await(() -> WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("syrolio-health-nudges-now").get()
        .stream().allMatch(work -> work.getState().isFinished()));

    // Its midnight alarm is set for the next local midnight and sets itself again when it fires.
    ShadowAlarmManager.ScheduledAlarm midnight = midnightAlarm();
    // Expected trigger is the start of tomorrow in the JVM's zone; for example, at 15:00 on 3
    // March it is 00:00 on 4 March, local time.
    assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        midnight.getTriggerAtMs());
    // Cancelling before sending mimics a one-shot alarm that has fired, so the await below passes
    // only once the receiver has set a new midnight alarm.
    host.context.getSystemService(AlarmManager.class).cancel(midnight.operation);
    midnight.operation.send();
    await(() -> midnightAlarm() != null);
    assertNotNull(midnightAlarm());
  }

  @Test
  public void widgetBoundToASymptomListsItsFlareAndTicksItsTreatment() throws Exception {
    healthPlanDue();
    int widget = shadowOf(AppWidgetManager.getInstance(host.context))
        .createWidget(FlareWidgetProvider.class, R.layout.widget_flares);
    Intent bind = new Intent(host.context, FlareWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    FlareWidgetConfigure configure = Robolectric.buildActivity(FlareWidgetConfigure.class, bind).create().get();
    // The configure activity shows a list dialog; clicking item 0 binds the widget, and the
    // activity must finish with RESULT_OK.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

    // The row factory is made directly for this widget's id. onDataSetChanged has to run before
    // getViewAt so the rows are loaded: row 0 is the flare, row 1 its treatment.
    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(FlareWidgetService.class)
        .onGetViewFactory(new Intent().putExtra("widget", widget));
    rows.onDataSetChanged();
    View row = rows.getViewAt(0).apply(host.context, new FrameLayout(host.context));
    assertEquals("Migraine", ((TextView) row.findViewById(R.id.flare_name)).getText().toString());

    // The launcher shows the treatment row in the widget's list, and its tick is pressed.
    ListView list = shadowOf(AppWidgetManager.getInstance(host.context)).getViewFor(widget).findViewById(R.id.flare_rows);
    RemoteViews treatment = rows.getViewAt(1);
    // A tick in a collection row works through the list's pending-intent template. The row is
    // therefore marked as a collection child and laid out inside the widget's ListView, an
    // AdapterView with an adapter, so its click can reach that template.
    treatment.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
    View tickRow = treatment.apply(host.context, list);
    list.addHeaderView(tickRow);
    list.setAdapter(new ArrayAdapter<String>(host.context, 0));
    list.measure(480, 800);
    list.layout(0, 0, 480, 800);
    tickRow.findViewById(R.id.flare_tick).performClick();
    JSONArray alerts = host.server.seed().getJSONArray("alerts");
    // Ticking the only open treatment item closes the alert on the server, leaving just check:1.
    await(() -> alerts.length() == 1);
    assertEquals("check:1", alerts.getJSONObject(0).getString("id"));
  }

  @Test
  public void notificationSettingsOpenTheSymptomsFlareSetup() throws Exception {
    healthPlanDue();
    // A settings intent that carries a flare notification's tag is expected to open that symptom's
    // flare setup through the app's link.
    Intent tagged = new Intent(host.context, FlareSettingsActivity.class)
        .putExtra(Notification.EXTRA_NOTIFICATION_TAG, "flare:treatment:1");
    Activity settings = Robolectric.buildActivity(FlareSettingsActivity.class, tagged).create().get();
    assertEquals("syrolio://open/symptoms/" + SYMPTOM + "/setup/flare-reminders",
        shadowOf(settings).getNextStartedActivity().getDataString());

    // A channel with no flare tag falls back to the system's channel notification settings.
    Intent other = new Intent(host.context, FlareSettingsActivity.class).putExtra(Settings.EXTRA_CHANNEL_ID, "medicine");
    settings = Robolectric.buildActivity(FlareSettingsActivity.class, other).create().get();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
  }
}
