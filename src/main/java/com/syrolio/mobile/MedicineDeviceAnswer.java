/*
 * Sends a take or skip from a notification, the alarm screen or a widget to the server at once,
 * before it is queued locally. The slot's pending doses (all of them, or only the given uuids) go
 * to the answers endpoint with short timeouts; a 401 stops medicine reminders.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

final class MedicineDeviceAnswer {
  private MedicineDeviceAnswer() {
  }

  /** True when the server accepted the answer, or when no pending dose matched. */
  static boolean save(Context context, String day, String time, List<String> uuids, String outcome) {
    final MedicineStore store = new MedicineStore(context);
    final List<MedicineAnswers.Answer> answers = new ArrayList<>();
    final String server;
    final String key;
    try {
      synchronized (MedicineStore.LOCK) {
        final MedicineSnapshot snapshot = store.snapshot();
        for (MedicinePlan.Dose dose : snapshot.plan().at(day, time)) {
          final String uuid = dose.medicine().uuid();
          if (uuids != null && !uuids.contains(uuid) || !dose.pending()) continue;
          answers.add(new MedicineAnswers.Answer(store.nextAnswerId(), uuid, day, time, outcome,
              snapshot.now(), false));
        }
        server = store.server();
        key = store.key();
      }
      if (answers.isEmpty()) return true;
      final MedicineHttp.Response response = MedicineHttp.post(server,
          "/device/medicines/answers?tz=" + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"),
          key, MedicineAnswers.upload(answers), 2000, 3000);
      if (response.code() == 401) {
        MedicineReminders.stop(context, "key-rejected");
        return false;
      }
      return response.ok();
    } catch (Exception error) {
      return false;
    }
  }
}
