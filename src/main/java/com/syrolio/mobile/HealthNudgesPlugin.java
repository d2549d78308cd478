/*
 * Exposes health nudges to the Capacitor web layer. Most calls run on a single-thread executor, so
 * they execute one at a time in arrival order. Calls that change schedules also hold
 * HealthNudges.LOCK, so they never interleave with a worker sync. configure validates the server
 * setup, then stops, reconfigures and restarts. preferences switches the three nudge kinds on or
 * off. reviewIn, available only in debuggable builds, reschedules one nudge a few seconds ahead.
 */
package com.syrolio.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "HealthNudges")
public final class HealthNudgesPlugin extends Plugin {
  /**
   * Keeps work off the calling thread and preserves the order of calls.
   */
  private final ExecutorService queue = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    // Runs on every plugin load, and HealthNudges.start does nothing until a device is configured.
    HealthNudges.start(getContext());
  }

  @PluginMethod
  public void status(PluginCall call) {
    queue.execute(() -> {
      HealthNudgeStore store = new HealthNudgeStore(getContext());
      // Returns an empty account when none was stored.
      call.resolve(new JSObject()
        .put("configured", store.device.configured())
        .put("account", store.prefs.getString("account", "")));
    });
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String serverUrl = call.getString("serverUrl", "");
    String key = call.getString("deviceKey", "");
    String id = call.getString("deviceId", "");
    String account = call.getString("account", "");
    // Accepted setups use https, or plain http to localhost only in a debuggable build. They have
    // a host and no user info, query or fragment, and a path that is empty or "/". They also need
    // a UUID device id, a non-empty account, and a key of "lhd_" followed by letters, digits, "_"
    // or "-". Any parse error lands in the same rejection.
    try {
      URI uri = new URI(serverUrl);
      UUID.fromString(id);
      boolean debug = (getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      if ((!"https".equals(uri.getScheme()) &&
           !(debug && "http".equals(uri.getScheme()) && "localhost".equals(uri.getHost()))) ||
        uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null ||
        uri.getFragment() != null || (!uri.getPath().isEmpty() && !uri.getPath().equals("/")) ||
        account.isEmpty() || !key.matches("lhd_[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
    } catch (Exception ignored) {
      call.reject("Invalid nudge setup.");
      return;
    }
    queue.execute(() -> {
      synchronized (HealthNudges.LOCK) {
      try {
        // Stopping first cancels the previous setup's schedules, notifications and work before new
        // credentials are stored.
        HealthNudges.stop(getContext());
        HealthNudgeStore store = new HealthNudgeStore(getContext());
        store.device.configure(serverUrl.replaceAll("/$", ""), id, key);
        store.prefs.edit().putString("account", account).commit();
        HealthNudges.start(getContext());
        call.resolve();
      } catch (Exception ignored) { call.reject("Could not set up Health nudges."); }
      }
    });
  }

  @PluginMethod
  public void preferences(PluginCall call) {
    queue.execute(() -> {
      synchronized (HealthNudges.LOCK) {
      HealthNudgeStore store = new HealthNudgeStore(getContext());
      // Flags the caller leaves out default to enabled.
      store.prefs.edit()
        .putBoolean("water", call.getBoolean("water", true))
        .putBoolean("coffee", call.getBoolean("coffee", true))
        .putBoolean("episode", call.getBoolean("episode", true)).commit();
      // Disabled nudges lose their notification and their known and shown markers, so re-enabling
      // an episode nudge lets it notify again.
      for (HealthNudge nudge : store.plan()) {
        if (store.enabled(nudge)) continue;
        HealthNudgeNotifier.cancel(getContext(), nudge.id());
        store.prefs.edit().remove("known:" + nudge.id()).remove("shown:" + nudge.id()).commit();
      }
      HealthNudgeSchedule.replace(getContext(), store, store.plan());
      call.resolve();
      }
    });
  }

  @PluginMethod
  public void syncNow(PluginCall call) {
    // Not queued or locked, because this only enqueues work that the worker's KEEP policy
    // deduplicates.
    HealthNudgeWorker.now(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    queue.execute(() -> {
      HealthNudges.stop(getContext());
      call.resolve();
    });
  }

  @PluginMethod
  public void reviewIn(PluginCall call) {
    // Allowed only in a debuggable build, with a non-empty id and 5 to 300 seconds (default 30).
    // The rejection message depends on which check failed.
    boolean debuggable = (getContext().getApplicationInfo().flags &
      android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    String id = call.getString("id", "");
    int seconds = call.getInt("seconds", 30);
    if (!debuggable || seconds < 5 || seconds > 300 || id.isEmpty()) {
      call.reject(debuggable ? "Choose a nudge and 5–300 seconds." : "Only available in a debug build.");
      return;
    }
    queue.execute(() -> {
      synchronized (HealthNudges.LOCK) {
        // Syncs first so the plan is current. The result is ignored, so on failure the stored plan
        // is used.
        HealthNudges.sync(getContext());
        HealthNudgeStore store = new HealthNudgeStore(getContext());
        HealthNudge nudge = store.plan().stream().filter(candidate -> candidate.id().equals(id))
          .findFirst().orElse(null);
        if (nudge == null) { call.reject("Nudge is no longer available."); return; }
        // The 1000L keeps the arithmetic in long, so 30 seconds becomes now plus 30000 ms.
        long at = System.currentTimeMillis() + seconds * 1000L;
        // The delivered marker is cleared and the review time saved before scheduling.
        store.prefs.edit().remove("delivered:" + id).putLong("review:" + id, at).commit();
        HealthNudgeSchedule.at(getContext(), id, nudge.at(), at);
        call.resolve();
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // The queue's thread ends once its queued work is done, so a destroyed plugin leaves none.
    queue.shutdown();
  }
}
