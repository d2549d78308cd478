/*
 * Robolectric tests of medicine reminders against the host's server. They cover a due dose, its
 * Took it action and the stock it uses. They cover the low-stock pack action and a critical alarm
 * that rings beside an ordinary reminder and then goes quiet. They also cover snoozing and the
 * checks configure makes on its settings. The last test covers a rejected key, which stops
 * reminders.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.getcapacitor.JSObject;
import com.syrolio.stubs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MedicineRemindersTest extends AppTest {
  @Test
  public void dueDoseIsPostedAndTakingItReachesTheServer() throws Exception {
    // A set lastSyncAt in the status returned by planDue shows that the plan was fetched.
    assertFalse(planDue("MedicineReminders", "health_key").isNull("lastSyncAt"));

    assertEquals("3 tablets left, enough for 1 day", posted("Iron").extras.getString(Notification.EXTRA_TEXT));
    Notification dose = posted("Iron 200 mg");
    assertEquals("Took it", dose.actions[0].title.toString());
    dose.actions[0].actionIntent.send();
    await(() -> host.server.seed().getJSONObject("doses").length() > 0);

    // The regex keeps only the status value of the single dose record the answer created.
    assertEquals("taken", host.server.seed().getJSONObject("doses").toString().replaceAll(".*\"status\":\"(\\w+)\".*", "$1"));
    // The server takes the medicine's amount, 1 by default, off stock for a newly taken dose, so 3
    // becomes 2.
    assertEquals(2, host.server.seed().getJSONArray("medicines").getJSONObject(0).getInt("stock"));
  }

  @Test
  public void lowStockPackButtonAddsThePackOnTheServer() throws Exception {
    planDue("MedicineReminders", "health_key");
    await(() -> posted("Bought a box of 30") != null);

    Notification low = posted("Bought a box of 30");
    assertEquals("Iron", low.extras.getString(Notification.EXTRA_TITLE));
    // The pack answer adds the nudge's pack_size to stock, 3 + 30 = 33, and removes the nudge.
    low.actions[0].actionIntent.send();
    JSONObject iron = host.server.seed().getJSONArray("medicines").getJSONObject(0);
    await(() -> iron.getInt("stock") != 3);
    assertEquals(33, iron.getInt("stock"));
  }

  @Test
  public void alarmRungAgainBesideAReminderGoesQuiet() throws Exception {
    JSONArray medicines = host.server.seed().getJSONArray("medicines");
    JSONObject iron = medicines.getJSONObject(0);
    // The offsets are minutes after each of Iron's times. Long.parseLong accepts the plus sign, so
    // the first dose gets a critical alarm 1 minute after it.
    iron.put("critical_at", new JSONArray().put("+1").put("+60"));
    planDue("MedicineReminders", "health_key");
    // Fires every alarm due within RING_FOR plus 5 s, so the first critical ring has run its
    // course.
    host.fireAlarms(System.currentTimeMillis() + MedicineNotifier.RING_FOR + 5_000);
    // A medicine added to Iron's slot rings as a reminder, and Iron's critical alarm rings beside it.
    String time = iron.getJSONArray("times").getString(0);
    // Zinc is given Iron's first time, so both medicines fall due in the same slot.
    medicines.put(new JSONObject().put("uuid", "med-zinc").put("name", "Zinc").put("form", "tablet")
        .put("unit", new JSONObject().put("one", "tablet").put("many", "tablets")).put("stock", 20)
        .put("times", new JSONArray().put(time)));
    host.call("MedicineReminders", "syncNow", null);
    // Waits until the stored plan holds a Zinc dose, so the next alarms are scheduled from the new
    // plan.
    await(() -> new MedicineStore(host.context).snapshot().plan().doses().stream()
        .anyMatch(dose -> dose.medicine().uuid().equals("med-zinc")));
    host.fireAlarms(System.currentTimeMillis() + 5_000);

    // FLAG_INSISTENT makes the critical notification repeat its sound until it is answered.
    assertTrue((posted("Iron 200 mg, do not miss it").flags & Notification.FLAG_INSISTENT) != 0);
    // A quiet alarm must be set for the shared time, carried in the TIME extra.
    assertNotNull(scheduled(timer -> MedicineIntents.QUIET.equals(timer.getAction())
        && time.equals(timer.getStringExtra(MedicineIntents.TIME))));
  }

  @Test
  public void snoozeFromTheNotificationIsListedAsSnoozed() throws Exception {
    planDue("MedicineReminders", "health_key");

    // Action 1 is Snooze; the snoozed list is then polled for up to 1000 idles.
    posted("Snooze 10 min").actions[1].actionIntent.send();
    JSONObject snoozed = host.call("MedicineReminders", "snoozed", null);
    for (int i = 0; i < 1000 && snoozed.getJSONArray("doses").length() == 0; i++) {
      AppHost.idle();
      snoozed = host.call("MedicineReminders", "snoozed", null);
    }
    assertEquals("med-iron", snoozed.getJSONArray("doses").getJSONObject(0).getString("medicineUuid"));
    assertNull(posted("Snooze 10 min"));
  }

  @Test
  public void configureRejectsAnythingButAnHttpsOriginAndAHealthKey() throws Exception {
    // Each row replaces one field of an otherwise valid setup, so each rejection comes from that
    // field alone.
    for (String[] bad : new String[][] {{"serverUrl", "http://localhost"}, {"serverUrl", host.server.origin() + "/api"},
        {"deviceKey", "lid_standin_issues_key"}, {"deviceId", "not-a-uuid"}}) {
      JSObject setup = host.setup("health_key");
      setup.put(bad[0], bad[1]);
      assertEquals("Invalid reminder settings.", host.call("MedicineReminders", "configure", setup).optString("error"));
    }
    // No rejected configure may leave the plugin configured.
    assertFalse(host.call("MedicineReminders", "status", null).getBoolean("configured"));
  }

  @Test
  public void rejectedKeyStopsReminders() throws Exception {
    JSObject setup = host.setup("health_key");
    setup.put("deviceKey", "lhd_revoked");
    host.call("MedicineReminders", "configure", setup);
    JSONObject status = syncedStatus("MedicineReminders");
    // After the server refuses the key, the status reports key-rejected and no longer counts as
    // configured.
    assertEquals("key-rejected", status.getString("lastError"));
    assertFalse(status.getBoolean("configured"));
  }
}
