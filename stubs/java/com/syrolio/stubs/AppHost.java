/*
 * Stand-in host for the app under Robolectric, used by the start (AppStart) and the tests: it
 * installs the key store stand-in, WorkManager and a current WebView package, starts the
 * device-API stand-in from stubs/seed.json, points the update feed at it, starts MainActivity and
 * calls the registered plugins the way the web page's bridge messages do.
 */
package com.syrolio.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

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
import org.robolectric.shadows.ShadowWebView;

public final class AppHost implements AutoCloseable {
  public final DeviceServer server;
  public final Context context = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private int calls;

  public AppHost() throws Exception {
    KeyStoreStandIn.install();
    WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    server = DeviceServer.start(Path.of("stubs/seed.json"), 0);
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
    long end = System.currentTimeMillis() + 20_000;
    while (answer.get() == null && System.currentTimeMillis() < end) idle();
    if (answer.get() == null) throw new AssertionError(plugin + "." + method + " gave no answer");
    return answer.get();
  }

  /** Runs what the main thread has queued and lets background threads move on. */
  public static void idle() throws InterruptedException {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(20);
  }

  @Override
  public void close() {
    server.close();
    System.clearProperty("syrolio.update.feed");
  }
}
