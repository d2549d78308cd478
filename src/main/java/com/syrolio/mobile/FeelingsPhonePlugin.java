/*
 * Exposes the Feelings phone link to the web app as a Capacitor plugin. Most methods run on one
 * background thread and hold FeelingsStore.LOCK, so calls are handled in arrival order and never
 * interleave with the store updates of start, stop or sync. pinWidget runs on the UI thread, and
 * syncNow only asks the worker. configure checks its input before queueing, then replaces any old
 * setup by calling stop and then start.
 */
package com.syrolio.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "FeelingsPhone")
public final class FeelingsPhonePlugin extends Plugin {
    /**
     * A single thread, so queued calls run one at a time in the order received.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    @Override public void load() {
        FeelingsPhone.start(getContext());
    }

    @PluginMethod public void status(PluginCall call) {
        queue.execute(() -> {
            synchronized (FeelingsStore.LOCK) {
                var store = new FeelingsStore(getContext());
                call.resolve(new JSObject()
                    .put("configured", store.device.configured())
                    .put("account", store.device.prefs.getString("account", ""))
                    .put("reminders", store.reminders())
                    .put("hasWidget", FeelingsWidgetProvider.exists(getContext())
                        || FeelingsLatestWidgetProvider.exists(getContext()))
                    .put("lastError", store.device.prefs.getString("lastError", "")));
            }
        });
    }

    @PluginMethod public void configure(PluginCall call) {
        final var server = call.getString("serverUrl", "");
        final var secret = call.getString("deviceKey", "");
        final var id = call.getString("deviceId", "");
        final var account = call.getString("account", "");
        try {
            var uri = new URI(server);
            // Throws for an id that is not a UUID, which sends the call to reject.
            UUID.fromString(id);
            boolean debug = (getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // && binds tighter than ||, so the scheme check passes for https, or for http only
            // when the host is localhost and the build is debuggable. For example, a local http
            // address on port 8080 is refused in a release build. The address may not carry user
            // info, a query or a fragment, its path must be empty or a single slash, the account
            // must be non-empty and the key must start with lhd_.
            if (!"https".equals(uri.getScheme()) && (!debug || !"http".equals(uri.getScheme()) || !"localhost".equals(uri.getHost())) || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || !uri.getPath().isEmpty() && !uri.getPath().equals("/")
                || account.isEmpty()
                || !secret.matches("lhd_[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
        } catch (Exception e) {
            call.reject("Invalid Feelings phone setup.");
            return;
        }
        queue.execute(() -> {
            synchronized (FeelingsStore.LOCK) {
            try {
                // stop removes the reminders, notifications and device setup of any earlier
                // configuration first. LOCK is re-entrant, so the nested synchronized blocks do
                // not deadlock.
                FeelingsPhone.stop(getContext());
                var store = new FeelingsStore(getContext());
                // One trailing slash is dropped, so an address ending in a slash is stored without
                // it.
                store.device.configure(server.replaceAll("/$", ""), id, secret);
                store.device.prefs.edit().putString("account", account).commit();
                FeelingsPhone.start(getContext());
                call.resolve();
            } catch (Exception e) {
                call.reject("Could not set up Feelings on this phone.");
            }
            }
        });
    }

    @PluginMethod public void preferences(PluginCall call) {
        queue.execute(() -> {
            synchronized (FeelingsStore.LOCK) {
                var store = new FeelingsStore(getContext());
                // commit reports whether the write succeeded. On false, nothing else changes.
                if (!store.device.prefs.edit().putBoolean("reminders", call.getBoolean("reminders", false)).commit()) {
                    call.reject("Could not change Feelings reminders.");
                    return;
                }
                // The current reminders go in as both old and new, after the new flag is saved.
                // Turning reminders off also clears the notifications already shown.
                FeelingsSchedule.replace(getContext(), store.state().reminders(), store.state().reminders(), store);
                if (!store.reminders()) FeelingsNotifier.clear(getContext());
                call.resolve();
            }
        });
    }

    @PluginMethod public void pinWidget(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            var manager = AppWidgetManager.getInstance(getContext());
                // Stays false when pinning is unsupported or the request throws.
                boolean requested = false;
            try {
                if (manager.isRequestPinAppWidgetSupported())
                        requested = manager.requestPinAppWidget(new ComponentName(getContext(), FeelingsWidgetProvider.class), null, null);
                } catch (RuntimeException ignored) {}
            call.resolve(new JSObject().put("requested", requested));
        });
    }

    @PluginMethod public void setIcons(PluginCall call) {
        queue.execute(() -> {
            synchronized (FeelingsStore.LOCK) {
                var store = new FeelingsStore(getContext());
                // Refused when the account differs from the saved one, so icons sent for a
                // replaced account are not kept.
                if (!store.device.configured() || !store.device.prefs.getString("account", "").equals(call.getString("account", ""))) {
                    call.reject("Feelings account changed.");
                    return;
                }
                try {
                    FeelingsIcons.replace(store, call.getArray("icons"));
                    FeelingsWidgetProvider.refresh(getContext());
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Could not keep Feelings icons.");
                }
            }
        });
    }

    @PluginMethod public void pressStatus(PluginCall call) {
        queue.execute(() -> {
            synchronized (FeelingsStore.LOCK) {
                var state = new FeelingsStore(getContext()).state();
                var requestId = call.getString("requestId", "");
                var press = state.press(requestId);
                var manager = getContext().getSystemService(ConnectivityManager.class);
                var network = manager == null ? null : manager.getActiveNetwork();
                // offline is true when there is no manager, no capabilities for the active
                // network, or the network is not validated.
                var capabilities = manager == null ? null : manager.getNetworkCapabilities(network);
                call.resolve(new JSObject()
                    .put("momentUuid", state.moment(requestId))
                    .put("name", press == null ? "" : press.optString("name"))
                    .put("at", press == null ? "" : press.optString("at"))
                    .put("waiting", press != null)
                    .put("offline", capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
            }
        });
    }

    /**
     * Resolves at once, without waiting for the sync or using the queue.
     */
    @PluginMethod public void syncNow(PluginCall call) {
        FeelingsWorker.now(getContext());
        call.resolve();
    }

    @PluginMethod public void stop(PluginCall call) {
        queue.execute(() -> {
            FeelingsPhone.stop(getContext());
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // The queue's thread ends once its queued work is done, so a destroyed plugin leaves none.
        queue.shutdown();
    }
}
