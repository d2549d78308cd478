/*
 * Sends the user's answer to a shown nudge and updates notifications from the result. The request
 * is stored under "pending:<id>" before sending. A retry with the same token, kind and value
 * therefore reuses the same request and UUID. On failure the notification is re-shown with a
 * message, and the pending request is kept unless the server reported 404 or 409.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

final class HealthNudgeActions {
	private HealthNudgeActions() {
	}

	static void answer(Context c, HealthNudgeStore s, String id, String token, String kind, String value) {
		var n = s.shown(id);
		// Answers for nudges no longer shown, or carrying a stale token, are dropped silently.
		if (n == null || !n.token().equals(token))
			return;
		try {
			var pending = MedicineJson.object(s.prefs.getString("pending:" + id, null));
			if (!HealthNudgeRequest.matches(pending, token, kind, value)) {
				pending = HealthNudgeRequest.create(UUID.randomUUID().toString(), id, token, kind, value);
				// A failed commit throws, landing in the generic error branch, so nothing is sent
				// without a stored pending copy.
				if (!s.prefs.edit().putString("pending:" + id, pending.toString()).commit())
					throw new IllegalStateException();
			}
			var response = HealthNudgeHttp.request(s, "answer", pending);
			if (!(response instanceof JSONObject body))
				throw new IllegalArgumentException();
			// Pending and shown entries are removed only after the server accepted the answer.
			s.prefs.edit().remove("pending:" + id).remove("shown:" + id).commit();
			HealthNudgeNotifier.cancel(c, id);
			// Recording a remedy on an episode makes the server return the updated episode as
			// "current", which replaces the shown notification.
			if (n.kind().equals("episode") && kind.equals("remedy_use")) {
				var next = HealthNudge.parse(body.optJSONObject("current"));
				if (next != null) {
					s.show(next);
					HealthNudgeNotifier.show(c, next, null, true);
				}
			} else if (n.kind().equals("remedy")) {
				// After a remedy follow-up is answered, the linked episode's notification is
				// re-posted if it is still on screen, with its "question:" entry removed first.
				var episode = "episode:" + n.episode();
				if (HealthNudgeNotifier.isShowing(c, episode)) {
					s.prefs.edit().remove("question:" + episode).commit();
					var question = s.shown(episode);
					if (question != null) {
						s.show(question);
						HealthNudgeNotifier.show(c, question, null, true);
					}
				}
			}
			HealthNudgeWorker.now(c);
			MedicineSyncWorker.syncNow(c);
		} catch (HealthNudgeHttp.Failure e) {
			// 401 stops the whole feature, the medicine or health side per s.medicine. 404 and 409
			// discard the pending request so the next attempt builds a fresh one.
			if (e.code == 401)
				if (s.medicine)
					MedicineReminders.stop(c, "key-rejected");
				else
					HealthNudges.stop(c);
			else if (e.code == 409 || e.code == 404) {
				s.prefs.edit().remove("pending:" + id).commit();
				HealthNudgeNotifier.show(c, n, "Not saved. This record changed. Open it to check.", true);
			} else
				HealthNudgeNotifier.show(c, n, "Could not save. Check your connection and try again.", true);
		} catch (Exception e) {
			HealthNudgeNotifier.show(c, n, "Could not save. Check your connection and try again.", true);
		}
	}
}
