/*
 * Stand-in host for the app under Robolectric, used by the start (AppStart) and the tests: it
 * installs the key store stand-in, WorkManager and a current WebView package, starts the
 * device-API stand-in from stubs/seed.json, points the update feed at it, starts MainActivity and
 * calls the registered plugins the way the web page's bridge messages do.
 */
package com.syrolio.stubs;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.syrolio.mobile.MainActivity;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

public final class AppHost implements AutoCloseable {
  public final DeviceServer server;
  public final Context context = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private static int port;
  private int calls;

  public AppHost() throws Exception {
    KeyStoreStandIn.install();
    // A fresh WorkManager for each application that Robolectric makes; initialize allows only one.
    Configuration work = new Configuration.Builder().setExecutor(Runnable::run).build();
    WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context, work,
        new WorkManagerTaskExecutor(work.getTaskExecutor())));
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Every host in one run serves on the first one's port, since the app reads the feed's address
    // once per run.
    server = DeviceServer.start(Path.of("stubs/seed.json"), port);
    port = java.net.URI.create(server.origin()).getPort();
    server.trust();
    System.setProperty("syrolio.update.feed", server.origin() + "/downloads/android.json");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** The setup that each device plugin's configure takes, for the seed's device. */
  public JSObject setup(String keyName) throws Exception {
    JSObject data = new JSObject();
    data.put("serverUrl", server.origin());
    data.put("deviceId", server.seed().getString("device_id"));
    data.put("deviceKey", server.seed().getString(keyName));
    data.put("account", server.seed().getString("account"));
    return data;
  }

  /**
   * Calls a plugin method through the bridge and waits for its answer: the resolved data, or
   * {"error": message} when the call is rejected.
   */
  public JSONObject call(String plugin, String method, JSObject data) throws Exception {
    AtomicReference<JSONObject> answer = send(plugin, method, data);
    long end = System.currentTimeMillis() + 20_000;
    while (answer.get() == null && System.currentTimeMillis() < end) idle();
    if (answer.get() == null) throw new AssertionError(plugin + "." + method + " gave no answer");
    return answer.get();
  }

  /** Calls a plugin method through the bridge without waiting; the answer is set when it comes. */
  public AtomicReference<JSONObject> send(String plugin, String method, JSObject data) {
    AtomicReference<JSONObject> answer = new AtomicReference<>();
    MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
      @Override
      public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
          answer.set(error != null
              ? new JSONObject().put("error", new JSONObject(error.toString()).optString("message"))
              : success == null ? new JSONObject() : new JSONObject(success.toString()));
        } catch (Exception failure) {
          answer.set(new JSONObject());
        }
      }
    };
    activity.getBridge().callPluginMethod(plugin, method,
        new PluginCall(handler, plugin, "call-" + ++calls, method, data == null ? new JSObject() : data));
    return answer;
  }

  /**
   * Runs what the main thread has queued and lets background threads move on. Robolectric never
   * calls network callbacks, so each one hears that the active network is up, as WorkManager's
   * network constraint waits for.
   */
  public static void idle() throws InterruptedException {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    Shadows.shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
        NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
        NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
        NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED}) {
      Shadows.shadowOf(online).addCapability(capability);
    }
    for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), online);
    }
    Thread.sleep(20);
  }

  /** Fires every alarm that is due by the given time, as AlarmManager would, and returns how many. */
  public void fireAlarms(long until) throws Exception {
    for (ShadowAlarmManager.ScheduledAlarm alarm
        : Shadows.shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (alarm.getTriggerAtMs() > until || alarm.operation == null) continue;
      context.getSystemService(AlarmManager.class).cancel(alarm.operation);
      alarm.operation.send();
    }
    for (int i = 0; i < 25; i++) idle();
  }

  @Override
  public void close() {
    server.close();
    System.clearProperty("syrolio.update.feed");
  }
}
