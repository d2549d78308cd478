package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FlarePhoneTest extends AppTest {
  @Test
  public void treatmentReminderDoneClosesTheAlertOnTheServer() throws Exception {
    healthPlanDue();

    Notification treatment = posted("Ibuprofen");
    assertEquals("Done", treatment.actions[0].title.toString());
    treatment.actions[0].actionIntent.send();
    JSONArray alerts = host.server.seed().getJSONArray("alerts");
    await(() -> posted("Ibuprofen") == null);
    assertEquals("check:1", alerts.getJSONObject(0).getString("id"));
    assertEquals(1, alerts.length());
    assertNull(posted("Ibuprofen"));
  }

  @Test
  public void widgetBoundToASymptomListsItsFlare() throws Exception {
    healthPlanDue();
    int widget = shadowOf(AppWidgetManager.getInstance(host.context))
        .createWidget(FlareWidgetProvider.class, R.layout.widget_flares);
    Intent bind = new Intent(host.context, FlareWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    FlareWidgetConfigure configure = Robolectric.buildActivity(FlareWidgetConfigure.class, bind).create().get();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

    RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(FlareWidgetService.class)
        .onGetViewFactory(new Intent().putExtra("widget", widget));
    rows.onDataSetChanged();
    View row = rows.getViewAt(0).apply(host.context, new FrameLayout(host.context));
    assertEquals("Migraine", ((TextView) row.findViewById(R.id.flare_name)).getText().toString());
  }

  @Test
  public void sampleRefusesAnUnknownLevel() throws Exception {
    JSObject sample = new JSObject().put("symptomUuid", "0b9e7c3a-5d21-4f6e-9a8b-1c2d3e4f5a6b").put("level", "blaring");
    assertEquals("Could not send the sample reminder.", host.call("FlarePhone", "sample", sample).optString("error"));
    assertEquals("{}", host.call("FlarePhone", "sample", sample.put("level", "gentle")).toString());
    assertEquals("Flare reminders", String.valueOf(shadowOf(host.context.getSystemService(NotificationManager.class))
        .getAllNotifications().get(0).extras.get(Notification.EXTRA_TITLE)));
  }
}
