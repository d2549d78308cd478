/*
 * Manages the Android notification tray for medicine dose alerts, keyed by a slot's day and time.
 * ring replaces a slot's shared notification, posted under TAG, with one notification per dose;
 * each is tagged per medicine but all share the slot id from MedicineGroup.id. update, updateAll,
 * failed and cancel later find these notifications by scanning the active tray and reading the
 * day, time and medicine uuids that build stores in each notification's extras. build assembles
 * every posted notification and schedules the slot's expiry when a countdown applies. Most entry
 * points finish with MedicineStack.refresh.
 */
package com.syrolio.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Posts, updates and withdraws medicine dose alerts. */
final class MedicineNotifier
{
	/**
	 * Tag of the slot-wide notification, which ring cancels and updateAll withdraws outright;
	 * per-medicine notifications use MedicineStack.tag instead.
	 */
	static final String TAG = "medicine-dose";
	/**
	 * Milliseconds added to snapshot.now() in ring, so an alarm ringing at now goes quiet 60,000
	 * ms later.
	 */
	static final long RING_FOR = 60_000;
	/**
	 * Extras keys written by build and read back from posted notifications, so the tray itself
	 * records which slot and which medicines each notification covers.
	 */
	private static final String UUIDS = "medicine.uuids";
	private static final String TIME = "medicine.time";
	private static final String DAY = "medicine.day";

	private MedicineNotifier()
	{
	}

	/**
	 * Rings a slot: the slot's shared notification is replaced by one
	 * notification per medicine, and an alarm is scheduled to go quiet
	 * after {@link #RING_FOR}.
	 */
	static void ring(final Context context, MedicineSnapshot snapshot,
		MedicineAlertRun.Ring ring)
	{
		// An empty slot posts nothing and leaves any existing notification of the slot in place.
		final var members = MedicineGroup.members(snapshot, ring.day(), ring.time());
		if (members.isEmpty())
			return;
		final var nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		// The id depends only on day and time, so every notification of one slot shares it and the
		// notifications are told apart by tag.
		final var id = MedicineGroup.id(ring.day(), ring.time());
		// One timed slot can hold more than one dose; each gets its own
		// notification.
		nm.cancel(TAG, id);
		var alarm = ring.kind().alarm();
		for (final var dose : members)
		{
			// A dose's own state kind wins, and the ring's kind is used only when the state has
			// none.
			final var kind = snapshot.state(dose).kind() == null
				? ring.kind() : snapshot.state(dose).kind();
			alarm |= kind.alarm();
			final var member = MedicineStack.tag(dose.medicine().uuid());
			// Each medicine's notification replaces only itself.
			nm.cancel(member, id);
			// Passing true lets build alert again and, for alarms, request a full-screen intent
			// and an insistent sound.
			post(context, nm, member, id,
				build(context, nm, snapshot, List.of(dose), kind,
					kind.alarm() ? MedicineChannels.ALARM
						: MedicineChannels.REMINDER, true));
		}
		MedicineStack.refresh(context);
		// A reminder ring goes quiet too when one of its doses resolved to an alarm, since that
		// dose's notification rings insistently.
		if (alarm)
		{
			MedicineScheduler.quietAt(context, ring.day(), ring.time(),
				snapshot.now() + RING_FOR);
		}
	}

	/**
	 * Adjusts the visible notifications of a slot to the current snapshot. A
	 * notification whose every dose is gone is withdrawn; otherwise it is
	 * redrawn when doses left it, or always (on the quiet channel) when
	 * silent is set.
	 */
	static void update(final Context context, MedicineSnapshot snapshot,
		String day, String time, boolean silent)
	{
		final var nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		final var members = MedicineGroup.members(snapshot, day, time);
		// Walks the tray rather than the members, so only notifications that are actually shown
		// get touched.
		for (final var active : active(nm))
		{
			if (!MedicineStack.doseTag(active.getTag())
				|| active.getId() != MedicineGroup.id(day, time))
				continue;
			final var uuids = active.getNotification().extras
				.getStringArray(UUIDS);
			// Keeps the slot's current members whose uuid the notification lists; for example, a
			// notification listing A and B after B was taken leaves [A], and since 1 differs from
			// 2 it is redrawn for A alone.
			final var remaining = uuids == null ? List.<MedicinePlan.Dose>of()
				: members.stream().filter(dose -> Arrays.asList(uuids)
					.contains(dose.medicine().uuid())).toList();
			// With silent set, a notification is redrawn on the quiet channel even when it lost no
			// doses; otherwise it keeps its own channel and is left alone when unchanged.
			if (remaining.isEmpty())
				nm.cancel(active.getTag(), active.getId());
			else if (silent || remaining.size() != uuids.length)
				post(context, nm, active.getTag(), active.getId(),
					build(context, nm, snapshot, remaining,
						MedicineGroup.kind(snapshot, remaining),
						silent ? MedicineChannels.QUIET
							: active.getNotification().getChannelId(),
						false));
		}
		MedicineStack.refresh(context);
	}

	/** Redraws every visible dose notification against one snapshot. */
	static void updateAll(final Context context, MedicineSnapshot snapshot)
	{
		final var nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		for (final var active : active(nm))
		{
			if (!MedicineStack.doseTag(active.getTag()))
				continue;
			// The slot-wide notification is dropped rather than redrawn, because ring always
			// replaces it with per-medicine notifications.
			if (TAG.equals(active.getTag()))
				nm.cancel(TAG, active.getId());
			else
			{
				// Re-derive the dose alert from its slot's current members;
				// a notification without a slot is withdrawn.
				final var day = active.getNotification().extras.getString(DAY);
				final var time = active.getNotification().extras.getString(TIME);
				// Each tagged notification triggers a full update of its slot, and that update
				// rescans the tray.
				if (day == null || time == null)
					nm.cancel(active.getTag(), active.getId());
				else
					update(context, snapshot, day, time, false);
			}
		}
		MedicineStack.refresh(context);
	}

	/** Tells the user that saving a slot's doses did not succeed. */
	static void failed(final Context context, String day, String time,
		List<String> uuids)
	{
		final var nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		for (final var active : active(nm))
		{
			if (!MedicineStack.doseTag(active.getTag())
				|| active.getId() != MedicineGroup.id(day, time))
				continue;
			// Several tags share the slot id; match by medicine so only the
			// affected notifications are rewritten.
			final var members = active.getNotification().extras
				.getStringArray(UUIDS);
			// A null uuid list, or a notification that stores no uuids, matches every notification
			// of the slot.
			if (uuids != null && members != null
				&& Arrays.stream(members).noneMatch(uuids::contains))
				continue;
			// recoverBuilder rebuilds from the posted notification, so the title, actions and
			// extras stay and only the text changes; setOnlyAlertOnce keeps the rewrite from
			// sounding again.
			final var recovered = Notification.Builder.recoverBuilder(
				context, active.getNotification())
				.setContentText("Could not save. Check your connection"
					+ " and try again.")
				.setOnlyAlertOnce(true).build();
			nm.notify(active.getTag(), active.getId(), recovered);
		}
		MedicineStack.refresh(context);
	}

	/**
	 * Withdraws a slot's notifications against a freshly read snapshot, and
	 * its expiry once the slot has no members left.
	 */
	static void cancel(final Context context, String day, String time)
	{
		// The snapshot is read fresh from MedicineStore instead of being supplied by the caller.
		final var snapshot = new MedicineStore(context).snapshot();
		// The expiry is cancelled only when no member remains, and update then withdraws every
		// notification whose doses are all gone.
		if (MedicineGroup.members(snapshot, day, time).isEmpty())
			MedicineScheduler.cancelExpiry(context, day, time);
		update(context, snapshot, day, time, false);
	}

	static void cancelAll(final Context context)
	{
		final var nm = context.getSystemService(NotificationManager.class);
		if (nm == null)
			return;
		// Takes dose alerts, the summary and the stock notifications.
		for (final var active : active(nm))
		{
			// Matches a dose tag, the exact summary tag or the stock prefix; any other
			// notification in the tray is kept.
			final var tag = active.getTag();
			if (MedicineStack.doseTag(tag))
				nm.cancel(tag, active.getId());
			else if (MedicineStack.SUMMARY_TAG.equals(tag)
				|| (tag != null && tag.startsWith("health-nudge:stock:")))
				nm.cancel(tag, active.getId());
		}
	}

	/**
	 * getActiveNotifications can throw, and returning an empty array makes every caller's loop do
	 * nothing.
	 */
	private static StatusBarNotification[] active(
		final NotificationManager notifications)
	{
		try
		{
			return notifications.getActiveNotifications();
		}
		catch (final RuntimeException unreadable)
		{
			// An unreadable tray reads as empty.
			return new StatusBarNotification[0];
		}
	}

	private static void post(final Context context,
		final NotificationManager notifications, final String tag,
		final int id, final Notification notification)
	{
		// Ensures the channels exist before each post, so the channel id chosen in build is
		// present.
		MedicineChannels.ensure(context);
		try
		{
			notifications.notify(tag, id, notification);
		}
		catch (final RuntimeException unavailable)
		{
			// A notification that cannot be posted is dropped.
		}
	}

	/** Full-screen intents need an explicit grant from API 34 on. */
	static boolean fullScreenAllowed(final NotificationManager nm)
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent();
	}

	private static Notification build(final Context context,
		final NotificationManager nm, final MedicineSnapshot snapshot,
		final List<MedicinePlan.Dose> members, final MedicineAlerts.Kind kind,
		final String channel, final boolean ring)
	{
		// members must not be empty, because the first dose supplies the day, time, when, extras
		// and large icon for all of them.
		final var first = members.get(0);
		final var words = new MedicineText(context::getString);
		final var named = snapshot.plan().settings().showNames();
		final var content = MedicineNotificationText.alert(words, members,
			kind, named, snapshot.today());
		final var uuids = MedicineGroup.uuids(members);
		final var extras = new Bundle();
		extras.putString(DAY, first.day());
		extras.putString(TIME, first.time());
		extras.putStringArray(UUIDS, uuids.toArray(new String[0]));
		// The sort key subtracts the slot's epoch millis from Long.MAX_VALUE and pads it to 19
		// digits, so string order is reverse time order; times 1000 and 2000 give
		// 9223372036854774807 and 9223372036854773807, and the later slot sorts first.
		final var builder = new NotificationCompat.Builder(context, channel)
			.setSmallIcon(R.drawable.ic_medicine_pill)
			.setColor(HealthNudgeGlyph.color("remedy"))
			.setSubText("Medicines")
			.setDeleteIntent(MedicineStack.dismiss(context))
			.setGroup(MedicineStack.group(kind))
			.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
			// Earlier slots sort after later ones.
			.setSortKey(
				String.format(Locale.ROOT, "%019d",
					Long.MAX_VALUE - MedicineClock.at(
						first.day(), first.time(), snapshot.zone())))
			.setContentTitle(content.title())
			.setContentText(content.text())
			.setContentIntent(MedicineIntents.open(context, "medicine"))
			.setCategory(kind.alarm() ? Notification.CATEGORY_ALARM
				: Notification.CATEGORY_REMINDER)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setOnlyAlertOnce(!ring)
			.setWhen(MedicineClock.at(first.day(), first.time(),
				snapshot.zone()))
			.setShowWhen(true)
			.addExtras(extras)
			.addAction(0, MedicineNotificationText.takeLabel(words, members.size()),
				MedicineIntents.broadcast(context, MedicineIntents
					.action(context, MedicineIntents.TAKE,
						MedicineIntents.FROM_NOTIFICATION, first.day(),
						first.time(), uuids)));
		// A positive end replaces the when with that end and shows it as a countdown chronometer;
		// zero or less keeps the slot time.
		final var expires = MedicineNotificationText.countdownEnd(members,
			snapshot.now(), snapshot.zone());
		if (expires > 0)
		{
			builder.setWhen(expires).setUsesChronometer(true)
				.setChronometerCountDown(true);
			// The expiry covers every member of the slot, not only these.
			final var wholeTimeEnd = MedicineNotificationText.countdownEnd(
				MedicineGroup.members(snapshot, first.day(), first.time()),
				snapshot.now(), snapshot.zone());
			// Scheduling is keyed by day and time, so each build of a slot reschedules the same
			// expiry for the slot's full set of members.
			MedicineScheduler.expireAt(context, first.day(), first.time(),
				wholeTimeEnd);
		}
		// Inbox style is used only when the content has more than one line; a single line stays
		// plain text.
		if (content.all().size() > 1)
		{
			final var style = new NotificationCompat.InboxStyle();
			for (final var line : content.all())
				style.addLine(line);
			builder.setStyle(style);
		}
		// A null step means no snooze action is offered, while the take and skip actions are
		// always added.
		final var snooze = MedicineGroup.snoozeStep(snapshot, members);
		if (snooze != null)
			builder.addAction(0, words.word(R.string.medicine_snooze, snooze),
				MedicineIntents.broadcast(context, MedicineIntents.action(
					context, MedicineIntents.SNOOZE,
					MedicineIntents.FROM_NOTIFICATION, first.day(),
					first.time(), uuids)));
		builder.addAction(0, words.word(R.string.medicine_skip),
			MedicineIntents.broadcast(context, MedicineIntents.action(context,
				MedicineIntents.SKIP, MedicineIntents.FROM_NOTIFICATION,
				first.day(), first.time(), uuids)));
		if (named)
		{
			builder.setLargeIcon(
				MedicineGlyph.notification(context, first.medicine(), 48));
		}
		// Only a ringing alarm asks for a full-screen intent, and only when
		// the platform allows it.
		if (ring && kind.alarm() && fullScreenAllowed(nm))
			builder.setFullScreenIntent(
				MedicineIntents.alarm(context, first.day(), first.time()), true);
		final var notification = builder.build();
		// This checks only ring and kind, so an alarm is insistent even when the platform refused
		// the full-screen intent.
		if (ring && kind.alarm())
		{
			// A ringing alarm repeats its sound until it is cancelled.
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		return notification;
	}
}
