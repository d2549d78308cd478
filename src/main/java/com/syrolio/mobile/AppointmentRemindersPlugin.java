/*
 * Exposes the reminder system to the Capacitor web layer as status, configure, stop, syncNow and
 * openSettings. Background work goes to a single-thread executor, so the tasks these calls post
 * run one at a time in the order they were posted. load starts reminders when the plugin loads.
 * configure validates its input on the calling thread before queueing the switch to new
 * credentials. openSettings runs entirely on the calling thread.
 */
package com.syrolio.mobile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "AppointmentReminders",
    permissions =
        @Permission(
            alias = AppointmentRemindersPlugin.NOTIFICATIONS,
            strings = {Manifest.permission.POST_NOTIFICATIONS}))
public final class AppointmentRemindersPlugin extends Plugin {
  static final String NOTIFICATIONS = "notifications";
  // With only one thread, a configure that is still stopping and restarting cannot overlap a later
  // status, stop or syncNow task from this plugin.
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    // The application context is taken on the loading thread and captured by the background task.
    Context appContext = getContext().getApplicationContext();
    executor.execute(() -> {
      try {
        // Runtime failures during start are ignored, so loading the plugin itself never fails.
        AppointmentReminders.start(appContext);
      } catch (RuntimeException ignored) {
      }
    });
  }

  @PluginMethod
  public void status(PluginCall call) {
    executor.execute(() -> {
      Context context = getContext();
      MedicineStore settings = AppointmentStore.credentials(context);
      AlarmManager alarms = context.getSystemService(AlarmManager.class);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      PowerManager power = context.getSystemService(PowerManager.class);
      long synced = settings.prefs.getLong("lastSyncAt", 0);
      String error = settings.prefs.getString("lastError", null);
      JSObject result = new JSObject();
      result.put("configured", settings.configured());
      result.put("account", settings.prefs.getString("account", null));
      // deviceId is JSON null until credentials are configured.
      result.put("deviceId", settings.configured() ? settings.device() : JSONObject.NULL);
      result.put("notifications", notificationState(manager));
      result.put("exactAlarms", alarms != null && MedicineScheduler.exact(alarms));
      result.put("batteryUnrestricted",
          power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
      // A stored value of 0 means no sync has been recorded and is reported as null.
      result.put("lastSyncAt", synced > 0 ? MedicineClock.iso(synced) : JSONObject.NULL);
      result.put("lastError", error == null ? JSONObject.NULL : error);
      call.resolve(result);
    });
  }

  // Below API 33 only the app-wide enabled flag counts. From 33 on, a granted permission still
  // reports "denied" if notifications are switched off, and any state other than granted or denied
  // reports "prompt".
  private String notificationState(NotificationManager manager) {
    boolean allowed = manager != null && manager.areNotificationsEnabled();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return allowed ? "granted" : "denied";
    PermissionState permission = getPermissionState(NOTIFICATIONS);
    if (permission == PermissionState.GRANTED) return allowed ? "granted" : "denied";
    return permission == PermissionState.DENIED ? "denied" : "prompt";
  }

  @PluginMethod
  public void configure(PluginCall call) {
    // Missing options default to "", which then fails validation: the URI has no host and the UUID
    // parse throws.
    String serverUrl = call.getString("serverUrl", "");
    String deviceIdInput = call.getString("deviceId", "");
    String deviceKey = call.getString("deviceKey", "");
    String account = call.getString("account", "");
    try {
      URI url = new URI(serverUrl);
      UUID.fromString(deviceIdInput);
      boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      // Plain http is allowed only for localhost, and only in a debuggable build.
      boolean localhost = debug && "http".equals(url.getScheme()) && "localhost".equals(url.getHost());
      // Rejects a URL with no host, user info, a query, a fragment or any path other than "" or
      // "/". It also rejects an empty account and a device key that is not "lid_" followed by
      // letters, digits, "_" or "-".
      if ((!"https".equals(url.getScheme()) && !localhost) || url.getHost() == null || url.getUserInfo() != null
          || url.getQuery() != null || url.getFragment() != null || account.isEmpty()
          || (!url.getPath().isEmpty() && !url.getPath().equals("/"))
          || !deviceKey.matches("lid_[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
    } catch (Exception error) {
      // Any validation failure, including a URI or UUID parse error, rejects the call before
      // anything stored changes.
      call.reject("Invalid reminder settings.");
      return;
    }
    executor.execute(() -> {
      try {
        // Under LOCK, the teardown and the new credentials appear as one step to other code that
        // takes the same lock.
        synchronized (AppointmentStore.LOCK) {
          AppointmentReminders.stop(getContext(), null);
          AppointmentStore.credentials(getContext()).configure(serverUrl.replaceAll("/$", ""), deviceIdInput, deviceKey);
          AppointmentStore.credentials(getContext()).prefs.edit().putString("account", account).commit();
        }
        // Restart happens outside the lock, because start takes the lock itself through
        // reschedule.
        AppointmentReminders.start(getContext());
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not save reminder settings.");
      }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    executor.execute(() -> {
      try {
        AppointmentReminders.stop(getContext(), null);
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("Could not stop reminders.");
      }
    });
  }

  @PluginMethod
  public void syncNow(PluginCall call) {
    executor.execute(() -> {
      // The call resolves after the refresh without any try, so it never rejects. Alarms,
      // notifications and the widget reflect whatever the sync left stored.
      AppointmentSync.run(getContext(), 5000, 10000);
      AppointmentReminders.refresh(getContext());
      call.resolve();
    });
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    // The channel is created first so that the settings screen for the "appointments" channel has
    // a channel to show.
    AppointmentNotifier.channel(getContext());
    try {
      getActivity().startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
          .putExtra(Settings.EXTRA_CHANNEL_ID, AppointmentNotifier.CHANNEL));
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not open notification settings.");
    }
  }

  @Override
  protected void handleOnDestroy() {
    // The queue's thread ends once its queued work is done, so a destroyed plugin leaves none.
    executor.shutdown();
  }
}
