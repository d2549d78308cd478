/*
 * Capacitor plugin that lets the web layer manage flare reminders: it lists a symptom's upcoming
 * reminders, picks, names and previews the sound, posts a sample notification and asks the
 * launcher to pin a flare widget. Sound choices are stored in the flare-sounds preferences that
 * FlareChannels reads, so a new pick takes effect when a channel is next ensured. Listing runs on
 * a single background thread, while preview and widget pinning run on the UI thread. Only one
 * preview ringtone is kept, and it is stopped before the next preview and when the plugin is
 * destroyed.
 */
package com.syrolio.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Instant;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "FlarePhone")
public final class FlarePhonePlugin extends Plugin {
    /**
     * One worker thread runs listing requests one at a time, away from the UI thread.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * The preview now playing, if any; only the UI thread reads or writes it.
     */
    private Ringtone playing;

    /**
     * Gives the picker label for a symptom's sound: Silent for none, Soft chime for the bundled
     * resource, else the ringtone's own title.
     */
    private String name(String symptomUuid) {
        Uri uri = FlareChannels.sound(getContext(), symptomUuid);
        if (uri == null) return "Silent";
        if (uri.toString().startsWith("android.resource://")) return "Soft chime";
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
        return ringtone == null ? "Notification sound" : ringtone.getTitle(getContext());
    }

    @PluginMethod
    public void comingUp(PluginCall call) {
        queue.execute(
                () -> {
                    // Syncs nudges first so the plan read below is as fresh as possible.
                    HealthNudges.sync(getContext());
                    JSONArray values = new JSONArray();
                    String symptom = call.getString("symptomUuid", "");
                    synchronized (HealthNudges.LOCK) {
                        // Keeps only treatment alerts of this symptom due now or later, soonest
                        // first, capped at eight, and returns each alert's source JSON.
                        new FlareStore(getContext())
                                .plan().alerts().stream()
                                        .filter(
                                                alert ->
                                                        !alert.check()
                                                                && alert.symptom().equals(symptom)
                                                                && alert.at()
                                                                        >= System
                                                                                .currentTimeMillis())
                                        .sorted(Comparator.comparingLong(FlarePlan.Alert::at))
                                        .limit(8)
                                        .forEach(alert -> values.put(alert.source()));
                    }
                    call.resolve(new JSObject().put("treatments", values));
                });
    }

    @PluginMethod
    public void sound(PluginCall call) {
        call.resolve(
                new JSObject()
                        .put("name", name(call.getString("symptomUuid", ""))));
    }

    @PluginMethod
    public void pickSound(PluginCall call) {
        // Opens the system picker for notification sounds with Default and Silent offered and the
        // current sound preselected; the result comes back in soundPicked.
        startActivityForResult(
                call,
                new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(
                                RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_NOTIFICATION)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                        .putExtra(
                                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                FlareChannels.sound(
                                        getContext(),
                                        call.getString("symptomUuid", ""))),
                "soundPicked");
    }

    @ActivityCallback
    private void soundPicked(PluginCall call, ActivityResult result) {
        // The callback may arrive without its call, and then there is nothing to answer.
        if (call == null) return;
        String symptom = call.getString("symptomUuid", "");
        // Only an accepted pick changes the setting; a cancel keeps the old sound but still
        // reports its name.
        if (result.getResultCode() == android.app.Activity.RESULT_OK
                && result.getData() != null) {
            Uri uri =
                    result.getData()
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI means Silent and is stored as an empty string, which
            // FlareChannels.sound turns back into no sound.
            getContext()
                    .getSharedPreferences("flare-sounds", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("sound:" + symptom, uri == null ? "" : uri.toString())
                    .commit();
        }
        call.resolve(new JSObject().put("name", name(symptom)));
    }

    @PluginMethod
    public void preview(PluginCall call) {
        getActivity()
                .runOnUiThread(
                        () -> {
                            // A preview still playing is stopped first, so only one sound plays at
                            // a time.
                            if (playing != null) playing.stop();
                            String level = call.getString("level", "gentle");
                            // Mirrors the channel choice in FlareChannels: ring plays the default
                            // notification sound, silent plays nothing, other levels play the
                            // symptom's sound.
                            Uri uri =
                                    level.equals("ring")
                                            ? RingtoneManager.getDefaultUri(
                                                    RingtoneManager.TYPE_NOTIFICATION)
                                            : level.equals("silent")
                                                    ? null
                                                    : FlareChannels.sound(
                                                            getContext(),
                                                            call.getString(
                                                                    "symptomUuid", ""));
                            if (uri != null) {
                                playing =
                                        RingtoneManager.getRingtone(getContext(), uri);
                                if (playing != null) {
                                    playing.setAudioAttributes(
                                            new AudioAttributes.Builder()
                                                    .setUsage(
                                                            AudioAttributes
                                                                    .USAGE_NOTIFICATION)
                                                    .build());
                                    playing.play();
                                    // The delayed stop holds this ringtone, not the field, so a
                                    // newer preview started within the 3 seconds is not cut short
                                    // by it.
                                    Ringtone current = playing;
                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(current::stop, 3000);
                                }
                            }
                            // Vibration is a single 180 ms pulse at default strength, skipped for
                            // the silent level.
                            if (!level.equals("silent")
                                    && call.getBoolean("vibrate", false)) {
                                Vibrator vibrator =
                                        getContext()
                                                .getSystemService(Vibrator.class);
                                if (vibrator != null)
                                    vibrator.vibrate(
                                            VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE));
                            }
                            // Resolves at once, without waiting for the sound or vibration to
                            // finish.
                            call.resolve();
                        });
    }

    @PluginMethod
    public void sample(PluginCall call) {
        try {
            String symptom = call.getString("symptomUuid", "");
            // The id sample makes FlareNotifier post it with no action buttons; it is due now,
            // uses the chosen level and vibration and links to the symptom's reminder setup page.
            JSONObject sample =
                    new JSONObject()
                            .put("id", "sample")
                            .put("kind", "treatment")
                            .put("symptom_uuid", symptom)
                            .put("name", call.getString("name", "Flares"))
                            .put("at", Instant.now().toString())
                            .put("token", "0".repeat(64))
                            .put(
                                    "path",
                                    "/symptoms/"
                                            + symptom
                                            + "/setup/flare-reminders")
                            .put("level", call.getString("level", "gentle"))
                            .put("why", "while a flare lasts")
                            .put("places", new JSONArray())
                            .put(
                                    "items",
                                    new JSONArray()
                                            .put(
                                                    new JSONObject()
                                                            .put(
                                                                    "remedy_uuid",
                                                                    "sample")
                                                            .put(
                                                                    "name",
                                                                    "Flare reminders")
                                                            .put("time", "12:00")
                                                            .put(
                                                                    "why",
                                                                    "while a flare lasts")))
                            .put(
                                    "settings",
                                    new JSONObject()
                                            .put("quiet_from", "22:00")
                                            .put("quiet_to", "08:30")
                                            .put("ask_again", false)
                                            .put(
                                                    "vibrate",
                                                    call.getBoolean(
                                                            "vibrate",
                                                            false)));
            // Posted with quiet off, so the sample alerts with the sound and vibration that real
            // reminders would use.
            FlareNotifier.show(
                    getContext(), FlarePlan.alert(sample), null, false);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not send the sample reminder.");
        }
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        getActivity()
                .runOnUiThread(
                        () -> {
                            AppWidgetManager manager =
                                    AppWidgetManager.getInstance(getContext());
                            boolean requested = false;
                            try {
                                // Launchers that cannot pin widgets leave requested false, and so
                                // does any runtime failure below.
                                if (manager.isRequestPinAppWidgetSupported()) {
                                    // The broadcast returns to FlareWidgetProvider with the
                                    // symptom as extra and in a per-symptom data URI, which keeps
                                    // pending requests for different symptoms apart.
                                    Intent intent =
                                            new Intent(getContext(), FlareWidgetProvider.class)
                                                    .setAction(
                                                            FlareWidgetProvider.PINNED)
                                                    .setData(
                                                            Uri.parse(
                                                                    "syrolio-flare://pin/"
                                                                            + call
                                                                                    .getString(
                                                                                            "symptomUuid",
                                                                                            "")))
                                                    .putExtra(
                                                            "symptom",
                                                            call.getString(
                                                                    "symptomUuid",
                                                                    ""));
                                    // FLAG_MUTABLE lets the launcher add the new widget's id to
                                    // the callback intent before sending it.
                                    requested =
                                            manager.requestPinAppWidget(
                                                    new ComponentName(
                                                            getContext(),
                                                            FlareWidgetProvider.class),
                                                    null,
                                                    PendingIntent.getBroadcast(
                                                            getContext(),
                                                            0,
                                                            intent,
                                                            PendingIntent
                                                                            .FLAG_UPDATE_CURRENT
                                                                    | PendingIntent
                                                                            .FLAG_MUTABLE));
                                }
                            } catch (RuntimeException e) {
                            }
                            // requested only tells whether the launcher accepted the request, not
                            // whether the user placed the widget.
                            call.resolve(
                                    new JSObject().put("requested", requested));
                        });
    }

    @Override
    protected void handleOnDestroy() {
        // Stops any preview still playing so its sound does not outlive the plugin, and ends the
        // queue's thread once its queued work is done.
        if (playing != null) playing.stop();
        queue.shutdown();
    }
}
