/*
 * Registers two notification channels. A high-importance one with default sound and vibration is
 * for nudges. A low-importance, silent, non-vibrating one is for in-progress items. Without a
 * NotificationManager it does nothing.
 */
package com.syrolio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.provider.Settings;

import java.util.List;

final class HealthNudgeChannels {
	static final String NUDGES = "health-nudges", LIVE = "health-in-progress";

	private HealthNudgeChannels() {
	}

	static void ensure(Context c) {
		var m = c.getSystemService(NotificationManager.class);
		if (m == null)
			return;
		var nudges = new NotificationChannel(NUDGES, "Health nudges",
				NotificationManager.IMPORTANCE_HIGH);
		nudges.setDescription("Water, coffee, symptoms and remedy follow-ups");
		nudges.enableVibration(true);
		nudges.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
		var live = new NotificationChannel(LIVE, "Health, in progress", NotificationManager.IMPORTANCE_LOW);
		live.setSound(null, null);
		live.enableVibration(false);
		// Creating channels whose ids already exist only updates their name and description;
		// user-changed importance and sound stay as set.
		m.createNotificationChannels(List.of(nudges, live));
	}
}
