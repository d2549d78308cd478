/*
 * Hosts the Capacitor bridge, registers the app's native plugins, and passes incoming intents to
 * the health-nudge and feelings handlers.
 */
package com.syrolio.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // When the activity is already running, later intents arrive here rather than in onCreate.
    // Both handlers receive them.
    HealthNudgeOpen.receive(this, intent);
    FeelingsNotifier.opened(this, intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Called on each resume as well as on create.
    AppInstalledReceiver.dismiss(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(UsageRecorderPlugin.class);
    registerPlugin(MedicineRemindersPlugin.class);
    registerPlugin(AppointmentRemindersPlugin.class);
    registerPlugin(HealthNudgesPlugin.class);
    registerPlugin(FeelingsPhonePlugin.class);
    registerPlugin(FlarePhonePlugin.class);
    registerPlugin(WatchAppPlugin.class);
    registerPlugin(NativeFilesPlugin.class);
    registerPlugin(PhoneDisplayPlugin.class);
    super.onCreate(savedInstanceState);
    AppInstalledReceiver.dismiss(this);
    getBridge().getWebView().setBackgroundColor(getColor(R.color.launch_background));
    PhoneInsets.install(this);
    // Only the feelings handler receives the launch intent here.
    FeelingsNotifier.opened(this, getIntent());
    // Debuggable builds let the web view mix http and https content, in line with the plugin
    // accepting plain http to localhost in debug.
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      getBridge().getWebView().getSettings().setMixedContentMode(
        android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
      );
    }
  }
}
