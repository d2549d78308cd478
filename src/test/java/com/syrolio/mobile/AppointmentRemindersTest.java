package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.syrolio.stubs.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppointmentRemindersTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
  }

  @After
  public void stop() {
    host.close();
  }

  private JSONObject syncedStatus() throws Exception {
    host.call("AppointmentReminders", "syncNow", null);
    JSONObject status = host.call("AppointmentReminders", "status", null);
    for (int i = 0; i < 200 && status.isNull("lastSyncAt") && status.isNull("lastError"); i++) {
      AppHost.idle();
      status = host.call("AppointmentReminders", "status", null);
    }
    return status;
  }

  private Notification posted(String title) {
    for (Notification notification : shadowOf(host.context.getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      if (title.equals(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)))) return notification;
    }
    return null;
  }

  @Test
  public void reminderAlarmShowsTheAppointmentAndTheAnswerReachesTheServer() throws Exception {
    host.call("AppointmentReminders", "configure", host.setup("issues_key"));
    assertFalse(syncedStatus().isNull("lastSyncAt"));
    host.fireAlarms(System.currentTimeMillis() + 5_000);

    Notification booking = posted("Book Dentist");
    assertEquals("Tomorrow", booking.actions[1].title.toString());
    booking.actions[1].actionIntent.send();
    for (int i = 0; i < 200 && host.server.seed().getJSONArray("reminders").length() > 0; i++) AppHost.idle();
    assertEquals(0, host.server.seed().getJSONArray("reminders").length());
    assertEquals(null, posted("Book Dentist"));
  }

  @Test
  public void configureTakesOnlyAnIssuesKey() throws Exception {
    assertEquals("Invalid reminder settings.",
        host.call("AppointmentReminders", "configure", host.setup("health_key")).optString("error"));
    assertFalse(host.call("AppointmentReminders", "status", null).getBoolean("configured"));
  }
}
