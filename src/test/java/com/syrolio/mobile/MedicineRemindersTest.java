package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import com.getcapacitor.JSObject;
import com.syrolio.stubs.AppHost;

import org.json.JSONObject;
import org.junit.Test;

public class MedicineRemindersTest extends AppTest {
  @Test
  public void dueDoseIsPostedAndTakingItReachesTheServer() throws Exception {
    assertFalse(planDue("MedicineReminders", "health_key").isNull("lastSyncAt"));

    assertEquals("3 tablets left, enough for 1 day", posted("Iron").extras.getString(Notification.EXTRA_TEXT));
    Notification dose = posted("Iron 200 mg");
    assertEquals("Took it", dose.actions[0].title.toString());
    dose.actions[0].actionIntent.send();
    await(() -> host.server.seed().getJSONObject("doses").length() > 0);

    assertEquals("taken", host.server.seed().getJSONObject("doses").toString().replaceAll(".*\"status\":\"(\\w+)\".*", "$1"));
    assertEquals(2, host.server.seed().getJSONArray("medicines").getJSONObject(0).getInt("stock"));
  }

  @Test
  public void lowStockPackButtonAddsThePackOnTheServer() throws Exception {
    planDue("MedicineReminders", "health_key");
    await(() -> posted("Bought a box of 30") != null);

    Notification low = posted("Bought a box of 30");
    assertEquals("Iron", low.extras.getString(Notification.EXTRA_TITLE));
    low.actions[0].actionIntent.send();
    JSONObject iron = host.server.seed().getJSONArray("medicines").getJSONObject(0);
    await(() -> iron.getInt("stock") != 3);
    assertEquals(33, iron.getInt("stock"));
  }

  @Test
  public void snoozeFromTheNotificationIsListedAsSnoozed() throws Exception {
    planDue("MedicineReminders", "health_key");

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
    for (String[] bad : new String[][] {{"serverUrl", "http://localhost"}, {"serverUrl", host.server.origin() + "/api"},
        {"deviceKey", "lid_standin_issues_key"}, {"deviceId", "not-a-uuid"}}) {
      JSObject setup = host.setup("health_key");
      setup.put(bad[0], bad[1]);
      assertEquals("Invalid reminder settings.", host.call("MedicineReminders", "configure", setup).optString("error"));
    }
    assertFalse(host.call("MedicineReminders", "status", null).getBoolean("configured"));
  }

  @Test
  public void rejectedKeyStopsReminders() throws Exception {
    JSObject setup = host.setup("health_key");
    setup.put("deviceKey", "lhd_revoked");
    host.call("MedicineReminders", "configure", setup);
    JSONObject status = syncedStatus("MedicineReminders");
    assertEquals("key-rejected", status.getString("lastError"));
    assertFalse(status.getBoolean("configured"));
  }
}
