/*
 * Starts MainActivity under Robolectric and checks that the Capacitor bridge has registered each
 * of the ten named plugins and that its WebView's background uses the launch background colour.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.syrolio.stubs.KeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void keyStore() {
    // The key store and a current WebView package are set before each test, since the activity is
    // built only after them.
    KeyStoreStandIn.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void startsTheBridgeWithAllTenPlugins() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String name : new String[] {"AppUpdate", "UsageRecorder", "MedicineReminders", "AppointmentReminders",
        "HealthNudges", "FeelingsPhone", "FlarePhone", "WatchApp", "NativeFiles", "PhoneDisplay"}) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
    assertEquals(activity.getColor(R.color.launch_background),
        shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
  }
}
