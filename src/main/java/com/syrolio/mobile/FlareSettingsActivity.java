/*
 * Opens flare reminder setup for the right symptom when the system launches notification settings
 * for a flare notification or channel. The symptom comes from the notification tag, else from the
 * channel. A channel without the flare prefix is handed to the system channel settings instead.
 * Failing those, it opens the only widget symptom or lets the user pick one from a list.
 */
package com.syrolio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Optional;

public final class FlareSettingsActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    var tag = getIntent().getStringExtra(Notification.EXTRA_NOTIFICATION_TAG);
    // A tag of the form flare:<alert id> maps to the symptom of the saved shown alert; any other
    // tag, or a missing copy, yields null.
    String id = tag == null || !tag.startsWith(FlareNotifier.TAG)
            ? null
            : Optional.ofNullable(new FlareStore(this).shown(tag.substring(FlareNotifier.TAG.length())))
                    .map(FlarePlan.Alert::symptom)
                    .orElse(null);
    if (id == null) {
      var channel = getIntent().getStringExtra(Settings.EXTRA_CHANNEL_ID);
      if (channel == null) channel = getIntent().getStringExtra(Notification.EXTRA_CHANNEL_ID);
      // A channel without the flare- prefix goes to the system settings page for that channel.
      if (channel != null && !channel.startsWith("flare-")) {
        startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel));
        finish();
        return;
      }
      // Flare channels map to a symptom through the flare-sounds preferences; a null channel looks
      // up the key symptom:null.
      id = getSharedPreferences("flare-sounds", MODE_PRIVATE).getString("symptom:" + channel, null);
    }
    // Only a 36-character string of hex digits and hyphens, the length of a textual UUID, is put
    // into the app path.
    if (id != null && id.matches("[a-fA-F0-9-]{36}")) {
      startActivity(MedicineIntents.app(this, "symptoms/" + id + "/setup/flare-reminders"));
      finish();
      return;
    }
    var widgets = new FlareStore(this).plan().widgets();
    // With exactly one symptom there is nothing to choose; zero or several fall through to the
    // picker.
    if (widgets.length() == 1) {
      startActivity(MedicineIntents.app(
          this,
          "symptoms/" + widgets.optJSONObject(0).optString("symptom_uuid")
              + "/setup/flare-reminders"));
      finish();
      return;
    }
    var names = new String[widgets.length()];
    for (var i = 0; i < names.length; i++) names[i] = widgets.optJSONObject(i).optString("name");
    new AlertDialog.Builder(this)
        .setTitle("Flare reminders")
        .setItems(names, (dialog, which) -> {
          startActivity(MedicineIntents.app(
              this,
              "symptoms/" + widgets.optJSONObject(which).optString("symptom_uuid")
                  + "/setup/flare-reminders"));
          finish();
        })
        .setOnCancelListener(dialog -> finish())
        .show();
  }
}
