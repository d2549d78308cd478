/*
 * Stand-in for the device's package installer, which Robolectric's session reports on without a
 * status: a committed session installs at once, reports STATUS_SUCCESS to the app's receiver and,
 * as Android does after replacing an app, sends MY_PACKAGE_REPLACED. Registered for the start and
 * the tests in robolectric.properties.
 */
package com.syrolio.stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerStandIn extends ShadowPackageInstaller.ShadowSession {
  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
          new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
    } catch (IntentSender.SendIntentException failed) {
      throw new IllegalStateException(failed);
    }
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
  }
}
