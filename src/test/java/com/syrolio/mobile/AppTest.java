package com.syrolio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.syrolio.stubs.AppHost;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app started under Robolectric against the device-API stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected AppHost host;

  @Before
  public void startApp() throws Exception {
    host = new AppHost();
  }

  @After
  public void stopApp() throws Exception {
    // A broadcast still on the app's queue would set its alarms with this test's application
    // after the next test has started, and Robolectric would hand that alarm to the next test.
    CountDownLatch done = new CountDownLatch(1);
    MedicineTasks.run((BroadcastReceiver.PendingResult) null, done::countDown);
    done.await(20, TimeUnit.SECONDS);
    host.close();
  }

  /** The posted notification with this title or with a button of this title, or null. */
  protected Notification posted(String title) {
    for (Notification notification : shadowOf(host.context.getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      if (title.equals(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)))) return notification;
      for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
        if (title.equals(notification.actions[i].title.toString())) return notification;
      }
    }
    return null;
  }

  /** The scheduled alarm whose intent matches, or null. */
  protected ShadowAlarmManager.ScheduledAlarm scheduled(Predicate<Intent> matches) {
    for (ShadowAlarmManager.ScheduledAlarm alarm
        : shadowOf(host.context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (alarm.operation != null && matches.test(shadowOf(alarm.operation).getSavedIntent())) return alarm;
    }
    return null;
  }

  /** Asks the plugin to sync and returns its status once the sync has ended. */
  protected JSONObject syncedStatus(String plugin) throws Exception {
    host.call(plugin, "syncNow", null);
    JSONObject status = host.call(plugin, "status", null);
    for (int i = 0; i < 1000 && status.isNull("lastSyncAt") && status.isNull("lastError"); i++) {
      AppHost.idle();
      status = host.call(plugin, "status", null);
    }
    return status;
  }

  /** Sets up the plugin, syncs, fires what is due and returns the status after the sync. */
  protected JSONObject planDue(String plugin, String keyName) throws Exception {
    host.call(plugin, "configure", host.setup(keyName));
    JSONObject status = syncedStatus(plugin);
    host.fireAlarms(System.currentTimeMillis() + 5_000);
    return status;
  }

  /** Sets up health nudges, waits for their first plan and fires what is due. */
  protected void healthPlanDue() throws Exception {
    host.call("HealthNudges", "configure", host.setup("health_key"));
    await(() -> new HealthNudgeStore(host.context).prefs.getString("nudges", null) != null);
    host.fireAlarms(System.currentTimeMillis() + 5_000);
  }

  /** Lets the app's background work run until the condition holds, or gives up after a while. */
  protected static void await(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 1000 && !done.call(); i++) AppHost.idle();
  }
}
