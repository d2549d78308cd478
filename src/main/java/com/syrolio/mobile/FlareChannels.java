/*
 * Maps a symptom's flare alert level to an Android notification channel id, creating or replacing
 * channels when the chosen sound or vibration changes, and resolves which sound a symptom uses.
 * All bookkeeping lives in the flare-sounds preferences: per-symptom sounds, a channel id and
 * signature per level and symptom, a global sequence counter, a ring-created flag, and a
 * symptom:<channel> entry naming the last symptom that used each channel.
 */
package com.syrolio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

final class FlareChannels {
    static Uri sound(Context context, String symptomUuid) {
        String value =
                context.getSharedPreferences("flare-sounds", Context.MODE_PRIVATE)
                        .getString("sound:" + symptomUuid, null);
        // No stored value means the symptom never picked a sound, so the bundled gentle chime is
        // used.
        if (value == null) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/raw/flare_gentle");
        }
        // An empty string records that Silent was picked, which yields a null URI, a channel
        // without sound.
        return value.isEmpty() ? null : Uri.parse(value);
    }

    static String ensure(Context context, String symptomUuid, String level, boolean vibrate) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a notification manager no channel can be made, so the silent id is returned as
        // the fallback.
        if (manager == null) return "flare-silent";
        NotificationChannel silent =
                new NotificationChannel(
                        "flare-silent",
                        "Flares · Silent",
                        NotificationManager.IMPORTANCE_LOW);
        // The silent channel is recreated on every call with no sound and no vibration.
        silent.setSound(null, null);
        silent.enableVibration(false);
        manager.createNotificationChannel(silent);
        if (level.equals("silent")) {
            context.getSharedPreferences("flare-sounds", Context.MODE_PRIVATE)
                    .edit()
                    .putString("symptom:flare-silent", symptomUuid)
                    .commit();
            return "flare-silent";
        }
        SharedPreferences preferences =
                context.getSharedPreferences("flare-sounds", Context.MODE_PRIVATE);
        // Ring always uses the system's default notification sound; other levels use the symptom's
        // own sound.
        Uri uri = level.equals("ring") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : sound(context, symptomUuid);
        String key = level + ":" + symptomUuid;
        // A channel's sound and vibration cannot change once it exists, so the pair is kept as a
        // signature to tell when a new channel is needed.
        String signature = uri + ":" + vibrate;
        String id = preferences.getString("channel:" + key, "");
        // A changed signature or a missing id deletes the old channel and allocates a new id from
        // the shared sequence.
        if (!signature.equals(preferences.getString("signature:" + key, "")) || id.isEmpty()) {
            if (!id.isEmpty()) manager.deleteNotificationChannel(id);
            int sequence = preferences.getInt("sequence", 0) + 1;
            // The first ring channel ever is named flare-ring; once that exists or the
            // ring-created flag is set, ring gets numbered ids like the other levels, e.g.
            // flare-gentle-1 for a first gentle channel from sequence 0.
            id = level.equals("ring")
                            && (manager.getNotificationChannel("flare-ring") != null
                                    || preferences.getBoolean("ring-created", false))
                    ? "flare-" + level + "-" + sequence
                    : level.equals("ring") ? "flare-ring" : "flare-" + level + "-" + sequence;
            preferences
                    .edit()
                    .putBoolean(
                            "ring-created",
                            preferences.getBoolean("ring-created", false)
                                    || level.equals("ring"))
                    .putInt("sequence", sequence)
                    .putString("channel:" + key, id)
                    .putString("signature:" + key, signature)
                    .commit();
        }
        // Any level other than gentle is titled Ring; ring gets high importance, the others
        // default.
        NotificationChannel channel =
                new NotificationChannel(
                        id,
                        "Flares · " + (level.equals("gentle") ? "Gentle" : "Ring"),
                        level.equals("ring")
                                ? NotificationManager.IMPORTANCE_HIGH
                                : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(
                uri,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        channel.enableVibration(vibrate);
        manager.createNotificationChannel(channel);
        // commit writes synchronously, so the mapping is saved before the id is handed back.
        preferences.edit().putString("symptom:" + id, symptomUuid).commit();
        return id;
    }
}
