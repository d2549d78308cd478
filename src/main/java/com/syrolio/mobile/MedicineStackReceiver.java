/*
 * Handles broadcasts sent through MedicineStack.dismiss by running MedicineStack.refresh, so the
 * summary is rebuilt from the dose notifications still shown.
 */
package com.syrolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MedicineStackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MedicineStack.refresh(context);
    }
}
