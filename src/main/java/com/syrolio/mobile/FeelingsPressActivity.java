/*
 * Records a widget press of one feeling, then hands off to the app. Under the shared store lock it
 * checks the device is configured, parses the feeling from the intent, appends the press and saves
 * it. Afterwards it refreshes the widget, starts the worker and opens the check-in screen with the
 * same request id.
 */
package com.syrolio.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.util.UUID;

public final class FeelingsPressActivity extends Activity {
  @Override
  public void onCreate(Bundle saved) {
    long now = System.currentTimeMillis();
    super.onCreate(saved);
    // This id ties the pending press to the check-in screen and to its later acknowledgement.
    String request = UUID.randomUUID().toString();
    try {
      synchronized (FeelingsStore.LOCK) {
        FeelingsStore store = new FeelingsStore(this);
        if (!store.device.configured()) {
          finish();
          return;
        }
        // Missing or malformed snapshot fields throw here, so nothing is saved and the toast is
        // shown.
        FeelingsPlan.Feeling feeling = FeelingsPlan.Feeling.parse(
          MedicineJson.object(getIntent().getStringExtra("snapshot")));
        FeelingsState state = store.state();
        state.press(feeling, request, now);
        store.save(state);
      }
      FeelingsWidgetProvider.refresh(this);
      FeelingsWorker.now(this);
      startActivity(MedicineIntents.app(this,
        "health/feelings/check-in?from=widget&request=" + request));
    } catch (Exception ignored) {
      Toast.makeText(this, "Could not keep that press. Try again.", Toast.LENGTH_LONG).show();
    }
    finish();
  }
}
