package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;

import com.syrolio.stubs.AppHost;

import org.junit.Test;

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
  public void configureTakesOnlyAnIssuesKey() throws Exception {
    assertEquals("Invalid reminder settings.",
        host.call("AppointmentReminders", "configure", host.setup("health_key")).optString("error"));
    assertFalse(host.call("AppointmentReminders", "status", null).getBoolean("configured"));
  }
}
