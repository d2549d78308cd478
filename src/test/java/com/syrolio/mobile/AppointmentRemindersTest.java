package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.syrolio.stubs.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppointmentRemindersTest extends AppTest {
  @Test
  public void reminderAlarmShowsTheAppointmentAndTheAnswerReachesTheServer() throws Exception {
    host.call("AppointmentReminders", "configure", host.setup("issues_key"));
    assertFalse(syncedStatus("AppointmentReminders").isNull("lastSyncAt"));
    host.fireAlarms(System.currentTimeMillis() + 5_000);

    Notification booking = posted("Book Dentist");
    assertEquals("Tomorrow", booking.actions[1].title.toString());
    booking.actions[1].actionIntent.send();
    for (int i = 0; i < 1000 && host.server.seed().getJSONArray("reminders").length() > 0; i++) AppHost.idle();
    assertEquals(0, host.server.seed().getJSONArray("reminders").length());
    assertEquals(null, posted("Book Dentist"));
  }

  @Test
  public void callButtonDialsTheAppointmentAndTheWidgetListsIt() throws Exception {
    host.call("AppointmentReminders", "configure", host.setup("issues_key"));
    syncedStatus("AppointmentReminders");
    host.fireAlarms(System.currentTimeMillis() + 5_000);

    posted("Book Dentist").actions[0].actionIntent.send();
    Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Robolectric.buildActivity(AppointmentCallActivity.class, call).create();
    assertEquals("+10000000000",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());
    assertNull(posted("Book Dentist"));

    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AppointmentWidgetService.class)
        .onGetViewFactory(new Intent(host.context, AppointmentWidgetService.class));
    rows.onCreate();
    assertEquals(11, rows.getItemId(0));
  }

  @Test
  public void configureTakesOnlyAnIssuesKey() throws Exception {
    assertEquals("Invalid reminder settings.",
        host.call("AppointmentReminders", "configure", host.setup("health_key")).optString("error"));
    assertFalse(host.call("AppointmentReminders", "status", null).getBoolean("configured"));
  }
}
