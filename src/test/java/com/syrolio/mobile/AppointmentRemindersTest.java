/*
 * Tests the AppointmentReminders plugin end to end. After a sync and due alarms, the booking
 * notification's "Tomorrow" button empties the server's reminders. Its first button leads to a
 * dialled number and removes the notification, and the widget factory lists the appointment.
 * configure also refuses a non-issues key.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppointmentRemindersTest extends AppTest {
  @Test
  public void reminderAlarmShowsTheAppointmentAndTheAnswerReachesTheServer() throws Exception {
    assertFalse(planDue("AppointmentReminders", "issues_key").isNull("lastSyncAt"));

    Notification booking = posted("Book Dentist");
    // Buttons are checked by index: actions[1] is "Tomorrow" and actions[0] is the call button.
    assertEquals("Tomorrow", booking.actions[1].title.toString());
    booking.actions[1].actionIntent.send();
    // The answer goes out in the background, so the test idles until the server's list is empty.
    await(() -> host.server.seed().getJSONArray("reminders").length() == 0);
    assertEquals(0, host.server.seed().getJSONArray("reminders").length());
    assertEquals(null, posted("Book Dentist"));
  }

  @Test
  public void callButtonDialsTheAppointmentAndTheWidgetListsIt() throws Exception {
    planDue("AppointmentReminders", "issues_key");

    // The call button starts an AppointmentCallActivity intent. Creating that activity starts a
    // second activity, whose URI holds the number checked here.
    posted("Book Dentist").actions[0].actionIntent.send();
    Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Robolectric.buildActivity(AppointmentCallActivity.class, call).create();
    assertEquals("+10000000000",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());
    assertNull(posted("Book Dentist"));

    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AppointmentWidgetService.class)
        .onGetViewFactory(new Intent(host.context, AppointmentWidgetService.class));
    rows.onCreate();
    // The factory's first row carries the appointment's id, 11.
    assertEquals(11, rows.getItemId(0));
  }

  @Test
  public void configureTakesOnlyAnIssuesKey() throws Exception {
    // A health_key setup is rejected and leaves the plugin unconfigured.
    assertEquals("Invalid reminder settings.",
        host.call("AppointmentReminders", "configure", host.setup("health_key")).optString("error"));
    assertFalse(host.call("AppointmentReminders", "status", null).getBoolean("configured"));
  }
}
