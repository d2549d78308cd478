/*
 * Robolectric tests of health nudges against the host's server. They check that a water
 * notification's bottle action raises the stored amount. They check that "Count now" opens
 * MainActivity and that handing it the intent answers the stock-count nudge. They also check that
 * a revoked device key leaves the plugin unconfigured.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HealthNudgesTest extends AppTest {
  @Test
  public void waterNudgeAddsTheBottleOnTheServer() throws Exception {
    healthPlanDue();

    Notification water = posted("Bottle · 500 ml");
    assertEquals("0.5 L of 2", water.extras.getString(Notification.EXTRA_TITLE));
    // Action 1 is the 500 ml bottle. The server adds the chosen container's size_ml to amount, so
    // 500 becomes 1000.
    water.actions[1].actionIntent.send();
    JSONObject nudge = host.server.seed().getJSONArray("nudges").getJSONObject(0);
    await(() -> nudge.getInt("amount") != 500);
    assertEquals(1000, nudge.getInt("amount"));
  }

  @Test
  public void countNowOpensTheAppWhichAnswersTheStockCount() throws Exception {
    healthPlanDue();

    posted("Count now").actions[0].actionIntent.send();
    Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // Delivers the opening intent to the already running MainActivity, as the system does for an
    // existing activity.
    host.controller.newIntent(open);
    await(() -> !host.server.seed().getJSONArray("nudges").toString().contains("stock_count"));
    assertFalse(host.server.seed().getJSONArray("nudges").toString().contains("\"stock_count\""));
  }

  @Test
  public void rejectedKeyClearsTheSetup() throws Exception {
    JSObject setup = host.setup("health_key");
    // This key differs from the seed's health_key, so the server answers 401 to every request made
    // with it.
    setup.put("deviceKey", "lhd_revoked");
    assertEquals("{}", host.call("HealthNudges", "configure", setup).toString());
    await(() -> !host.call("HealthNudges", "status", null).getBoolean("configured"));
    assertFalse(host.call("HealthNudges", "status", null).getBoolean("configured"));
  }
}
