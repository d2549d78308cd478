/*
 * Tests the AppUpdate plugin. A release newer than the installed app is prepared, installed once
 * package installs are allowed, and announced by an "app-installed" notification that is gone
 * after the activity resumes. A release with versionCode 1 is not offered, leaves no "app-update"
 * folder in the cache, and install then refuses with an error.
 */
package com.syrolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.syrolio.stubs.AppHost;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class AppUpdateTest extends AppTest {
  @Test
  public void newerReleaseIsDownloadedInstalledAndNoticed() throws Exception {
    assertEquals("9.9.9", host.call("AppUpdate", "prepare", null).getString("version"));
    shadowOf(host.context.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("{}", host.call("AppUpdate", "install", null).toString());
    // Ten idle passes give the install's background work time to post its notification before the
    // check below.
    for (int i = 0; i < 10; i++) AppHost.idle();

    List<Notification> posted = shadowOf(host.context.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals("app-installed", posted.get(0).getChannelId());
    // Pausing and then resuming the activity should clear that notification.
    host.controller.pause().resume();
    assertTrue(shadowOf(host.context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
  }

  @Test
  public void releaseNotNewerThanTheInstalledOneIsNotOffered() throws Exception {
    host.server.seed().getJSONObject("update").put("versionCode", 1);
    assertTrue(host.call("AppUpdate", "prepare", null).isNull("version"));
    assertFalse(new File(host.context.getCacheDir(), "app-update").exists());
    assertEquals("Download the new Syrolio release first.", host.call("AppUpdate", "install", null).optString("error"));
  }
}
