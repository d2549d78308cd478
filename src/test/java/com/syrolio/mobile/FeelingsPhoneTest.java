/*
 * Robolectric tests of the feelings plugin, driven through the host's bridge calls. The first test
 * configures the plugin with the seed's health key and waits until the drawn widget carries a Calm
 * button. It clicks that button and builds FeelingsPressActivity from the intent the click starts.
 * It then reads the request id from the data of the next activity started and polls pressStatus
 * with it until the server has recorded a moment. The second test checks that setIcons is refused
 * for an account other than the configured one.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.syrolio.stubs.AppHost;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FeelingsPhoneTest extends AppTest {
  /** The widget's button for a feeling, once the plan has reached the phone. */
  private View button(int widget, String feeling) throws Exception {
    // Tries at most 200 rounds. Each AppHost.idle runs the main looper and sleeps 20 ms, so the
    // wait is at least about 4 s before null is returned.
    for (int i = 0; i < 200; i++) {
      ArrayList<View> found = new ArrayList<>();
      View drawn = shadowOf(AppWidgetManager.getInstance(host.context)).getViewFor(widget);
      // Buttons are matched by content description rather than visible text, so the feeling's name
      // must be set as the button's description.
      drawn.findViewsWithText(found, feeling, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
      if (!found.isEmpty()) return found.get(0);
      AppHost.idle();
    }
    return null;
  }

  @Test
  public void widgetPressBecomesAMomentOnTheServer() throws Exception {
    int widget = shadowOf(AppWidgetManager.getInstance(host.context))
        .createWidget(FeelingsWidgetProvider.class, R.layout.widget_feelings);
    assertEquals("{}", host.call("FeelingsPhone", "configure", host.setup("health_key")).toString());
    View calm = button(widget, "Calm");
    assertNotNull(calm);
    calm.performClick();
    Intent press = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Robolectric.buildActivity(FeelingsPressActivity.class, press).create();
    String request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
        .getData().getQueryParameter("request");

    JSONObject status = host.call("FeelingsPhone", "pressStatus", new JSObject().put("requestId", request));
    // momentUuid stays empty until the press has been recorded, so the status is asked again after
    // each idle, for up to 1000 rounds.
    for (int i = 0; i < 1000 && status.getString("momentUuid").isEmpty(); i++) {
      AppHost.idle();
      status = host.call("FeelingsPhone", "pressStatus", new JSObject().put("requestId", request));
    }
    // The server's moment handling writes a new latest_feeling that holds the moment's uuid, so
    // this checks that the phone and the server agree on one moment.
    JSONObject latest = host.server.seed().getJSONObject("latest_feeling");
    assertEquals("Calm", latest.getString("name"));
    assertEquals(latest.getString("moment_uuid"), status.getString("momentUuid"));
    assertFalse(status.getBoolean("waiting"));
  }

  @Test
  public void iconsForAnotherAccountAreRefused() throws Exception {
    host.call("FeelingsPhone", "configure", host.setup("health_key"));
    // The account differs from the seed's account used in configure, so the plugin rejects the
    // call, and the host reports the rejection message under "error".
    assertEquals("Feelings account changed.", host.call("FeelingsPhone", "setIcons",
        new JSObject().put("account", "someone@else").put("icons", new JSArray())).optString("error"));
  }
}
