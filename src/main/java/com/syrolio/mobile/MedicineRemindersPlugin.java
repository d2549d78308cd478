/*
 * Exposes the reminder system to the Capacitor JavaScript layer. load, status, configure's save
 * step, stop, snoozed and snooze run on one background thread, so store reads and writes happen
 * one at a time and off the calling thread. Each call then resolves or rejects on that thread.
 * configure and snooze check their arguments on the calling thread first and reject bad input at
 * once. syncNow and the settings openers run directly on the calling thread.
 */
package com.syrolio.mobile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** JavaScript bridge for the Android reminder implementation. */
@CapacitorPlugin(
        name = "MedicineReminders",
        permissions = {
                @Permission(
                        alias = MedicineRemindersPlugin.NOTIFICATIONS,
                        strings = {Manifest.permission.POST_NOTIFICATIONS})
        })
public final class MedicineRemindersPlugin extends Plugin {
    static final String NOTIFICATIONS = "notifications";
    // A single thread runs tasks in the order they are submitted. For example, a status queued
    // after configure sees the saved settings.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // Uses the application context for the startup task.
        final var context = getContext().getApplicationContext();
        executor.execute(() -> {
            try {
                // Any RuntimeException from start is dropped, so a failed startup leaves the
                // plugin loaded.
                MedicineReminders.start(context);
            } catch (RuntimeException ignored) {
                // Startup must not crash.
            }
        });
    }

    /** Reports configuration, sync and Android permission state. */
    @PluginMethod
    public void status(PluginCall call) {
        executor.execute(() -> {
            final var context = getContext();
            final var store = new MedicineStore(context);
            final var alarms = context.getSystemService(AlarmManager.class);
            final var notifications = context.getSystemService(NotificationManager.class);
            final var power = context.getSystemService(PowerManager.class);
            // A stored value of 0 means no sync has happened and is reported as JSON null.
            final var synced = store.prefs.getLong("lastSyncAt", 0L);
            final var error = store.prefs.getString("lastError", null);
            final var value = new JSObject();
            value.put("configured", store.configured());
            value.put("deviceId", store.configured() ? store.device() : JSONObject.NULL);
            value.put("notifications", notificationState(notifications));
            // A missing system service is reported as false rather than causing an error.
            value.put("exactAlarms", alarms != null && MedicineScheduler.exact(alarms));
            value.put("fullScreen", notifications != null && MedicineNotifier.fullScreenAllowed(notifications));
            value.put(
                    "batteryUnrestricted",
                    power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
            value.put("lastSyncAt", synced > 0 ? MedicineClock.iso(synced) : JSONObject.NULL);
            value.put("lastError", error == null ? JSONObject.NULL : error);
            call.resolve(value);
        });
    }

    private String notificationState(NotificationManager notifications) {
        final var enabled = notifications != null && notifications.areNotificationsEnabled();
        // Below API 33 there is no runtime notification permission, so the app's notification
        // switch alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return enabled ? "granted" : "denied";
        final var status = getPermissionState(NOTIFICATIONS);
        // Even with the permission granted, disabled notifications report "denied". Any state
        // other than GRANTED or DENIED reports "prompt".
        if (status == PermissionState.GRANTED) return enabled ? "granted" : "denied";
        return status == PermissionState.DENIED ? "denied" : "prompt";
    }

    /** Validates the server URL, device id and key, then saves them and starts reminders. */
    @PluginMethod
    public void configure(PluginCall call) {
        // Missing values become "", which UUID.fromString rejects.
        final var server = call.getString("serverUrl", "");
        final var device = call.getString("deviceId", "");
        final var key = call.getString("deviceKey", "");
        try {
            final var url = new URI(server);
            UUID.fromString(device);
            // Plain http is accepted only for localhost in debuggable builds.
            final var debugLocal =
                    (getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
                            != 0 && "http".equals(url.getScheme())
                    && "localhost".equals(url.getHost());
            // Accepts only a bare origin: https, or http to localhost in a debuggable build. It
            // needs a host and allows no user info, query or fragment, and the path must be empty
            // or "/". A path such as "/api" is rejected. The key must be "lhd_" followed by one or
            // more letters, digits, underscores or hyphens, and matches checks the whole string.
            if (!("https".equals(url.getScheme()) || debugLocal) || url.getHost() == null
                    || url.getUserInfo() != null || url.getQuery() != null || url.getFragment() != null
                    || !(url.getPath().isEmpty() || url.getPath().equals("/"))
                    || !key.matches("lhd_[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
        } catch (Exception failed) {
            // Every parse or check failure gives the same message, and nothing is saved.
            call.reject("Invalid reminder settings.");
            return;
        }
        executor.execute(() -> {
            try {
                // The write takes the same lock that stop holds while clearing, so a save and a
                // wipe cannot interleave.
                synchronized (MedicineStore.LOCK) {
                    final var store = new MedicineStore(getContext());
                    // The path is at most "/", so removing one trailing slash leaves the plain
                    // origin.
                    store.configure(server.replaceAll("/$", ""), device, key);
                }
                // start runs after the save, so its configured check passes.
                MedicineReminders.start(getContext());
                call.resolve();
            } catch (Exception failed) {
                call.reject("Could not save reminder settings.");
            }
        });
    }

    /** Stops reminders and clears the local device data. */
    @PluginMethod
    public void stop(PluginCall call) {
        executor.execute(() -> {
            try {
                MedicineReminders.stop(getContext(), null);
                call.resolve();
            } catch (RuntimeException failed) {
                call.reject("Could not stop reminders.");
            }
        });
    }

    /** Requests an immediate sync when the device is configured. */
    @PluginMethod
    public void syncNow(PluginCall call) {
        // Runs on the calling thread and resolves at once, whether or not the device is
        // configured. It does not wait for the sync.
        if (new MedicineStore(getContext()).configured()) MedicineSyncWorker.syncNow(getContext());
        call.resolve();
    }

    /** Lists open doses that have an active local snooze. */
    @PluginMethod
    public void snoozed(PluginCall call) {
        executor.execute(() -> {
            final var doses = new JSArray();
            final var store = new MedicineStore(getContext());
            if (store.configured()) {
                final var snapshot = store.snapshot();
                for (final var dose : snapshot.plan().doses()) {
                    // A dose is listed only when it is shown as open and has a snooze deadline.
                    // Otherwise until stays null and the dose is skipped.
                    final Long until = snapshot.shown(dose).open()
                            ? snapshot.snoozedUntil(dose) : null;
                    if (until == null) continue;
                    doses.put(new JSObject()
                            .put("medicineUuid", dose.medicine().uuid())
                            .put("day", dose.day())
                            .put("time", dose.time())
                            .put("until", MedicineClock.iso(until)));
                }
            }
            call.resolve(new JSObject().put("doses", doses));
        });
    }

    /** Starts the next local snooze step for one dose. */
    @PluginMethod
    public void snooze(PluginCall call) {
        final var uuid = call.getString("medicineUuid");
        final var day = MedicineClock.day(call.getString("day"));
        final var time = MedicineClock.time(call.getString("time"));
        // A missing uuid, or a day or time that MedicineClock cannot parse, is rejected before any
        // work is queued.
        if (uuid == null || day == null || time == null) {
            call.reject("Invalid dose.");
            return;
        }
        executor.execute(() -> {
            final var context = getContext();
            Long until = null;
            if (new MedicineStore(context).configured()) {
                // Snoozes only the one medicine's dose at that day and time. The result is the
                // deadline, or null when no snooze started.
                until = MedicineLocal.snooze(context, day, time, Collections.singletonList(uuid));
            }
            // Timers and UI are rebuilt only when a snooze started, so the new deadline gets a
            // wake-up.
            if (until != null) MedicineReminders.refresh(context);
            call.resolve(new JSObject().put("until", until == null ? JSONObject.NULL : MedicineClock.iso(until)));
        });
    }

    /** Opens the settings of the alarm or reminder notification channel. */
    @PluginMethod
    public void openSoundSettings(PluginCall call) {
        // The channels are created before their settings page is opened.
        MedicineChannels.ensure(getContext());
        // Any kind other than "alarm", including a missing one, opens the reminder channel.
        final var id = "alarm".equals(call.getString("kind"))
                ? MedicineChannels.ALARM : MedicineChannels.REMINDER;
        open(call, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, id), notificationSettings());
    }

    /** Opens the Android 14 full-screen intent page, or notification settings before it. */
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        // API 34 and later has a dedicated full-screen intent page. Before that, notification
        // settings serve as both the preferred page and the fallback.
        open(
                call,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri())
                        : notificationSettings(),
                notificationSettings());
    }

    /** Opens this app's battery controls. */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        open(
                call,
                new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", packageUri()),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()));
    }

    private Uri packageUri() {
        return Uri.parse("package:" + getContext().getPackageName());
    }

    private Intent notificationSettings() {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    }

    /** Opens the preferred settings page, falling back when it cannot be opened. */
    private void open(PluginCall call, Intent preferred, Intent fallback) {
        // Only ActivityNotFoundException or SecurityException from the first page triggers the
        // fallback. Any failure of the fallback rejects the call.
        try {
            getActivity().startActivity(preferred);
            call.resolve();
        } catch (ActivityNotFoundException | SecurityException missing) {
            try {
                getActivity().startActivity(fallback);
                call.resolve();
            } catch (Exception failed) {
                call.reject("Could not open Android settings.");
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The queue's thread ends once its queued work is done, so a destroyed plugin leaves none.
        executor.shutdown();
    }
}
