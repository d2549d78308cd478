/*
 * Keeps the feelings state as a JSON string under "state", plus a reminders on/off flag, in the
 * device preferences. LOCK is the shared guard that callers hold around each read, change and save
 * of that state.
 */
package com.syrolio.mobile;

import android.content.Context;

import java.io.IOException;

final class FeelingsStore {
  static final Object LOCK = new Object();
  final MedicineStore device;

  FeelingsStore(Context context) { device = new MedicineStore(context, "feelings-phone", "syrolio-feelings-device"); }

  FeelingsState state() { return new FeelingsState(device.prefs.getString("state", null)); }

  void save(FeelingsState value) throws IOException {
    // commit() writes synchronously; a false result becomes an IOException, so callers treat the
    // press as not kept.
    if (!device.prefs.edit().putString("state", value.json()).commit()) throw new IOException("Could not keep feeling.");
  }

  boolean reminders() { return device.prefs.getBoolean("reminders", false); }
}
