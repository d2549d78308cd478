/*
 * Registers the medicine notification channels: loud alarms with the alarm sound, reminders with
 * the notification sound, a silent one for summaries and quiet updates, and one for low stock.
 * Without a NotificationManager it does nothing.
 */
package com.syrolio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.provider.Settings;

import java.util.List;

final class MedicineChannels {
	static final String ALARM = "medicine-alarm", REMINDER = "medicine-reminder", QUIET = "medicine-quiet",
			STOCK = "medicine-stock";

	private MedicineChannels() {
	}

	static void ensure(Context c) {
		var m = c.getSystemService(NotificationManager.class);
		if (m == null)
			return;
		var alarm = new NotificationChannel(ALARM, "Medicine alarms", NotificationManager.IMPORTANCE_HIGH);
		alarm.enableVibration(true);
		alarm.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI,
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
		var reminder = new NotificationChannel(REMINDER, "Medicine reminders", NotificationManager.IMPORTANCE_HIGH);
		reminder.enableVibration(true);
		reminder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
				new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
		var quiet = new NotificationChannel(QUIET, "Medicines, quiet", NotificationManager.IMPORTANCE_LOW);
		quiet.setSound(null, null);
		quiet.enableVibration(false);
		var stock = new NotificationChannel(STOCK, "Medicine stock", NotificationManager.IMPORTANCE_DEFAULT);
		m.createNotificationChannels(List.of(alarm, reminder, quiet, stock));
	}
}
