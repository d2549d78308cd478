/*
 * The start: runs the app under Robolectric, its host here, against the device-API stand-in from
 * stubs/seed.json, sets up each device plugin with the seed's device and prints what they report.
 * Run with: mvn -B -o test -Dtest=AppStart
 */
package com.syrolio.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    try (AppHost host = new AppHost()) {
      System.out.println("Device API stand-in at " + host.server.origin());
      System.out.println("MedicineReminders.configure " + host.call("MedicineReminders", "configure", host.setup("health_key")));
      System.out.println("HealthNudges.configure " + host.call("HealthNudges", "configure", host.setup("health_key")));
      System.out.println("FeelingsPhone.configure " + host.call("FeelingsPhone", "configure", host.setup("health_key")));
      System.out.println("AppointmentReminders.configure " + host.call("AppointmentReminders", "configure", host.setup("issues_key")));
      System.out.println("AppUpdate.prepare " + host.call("AppUpdate", "prepare", null));
      for (String plugin : new String[] {"MedicineReminders", "HealthNudges", "FeelingsPhone", "AppointmentReminders"}) {
        System.out.println(plugin + ".status " + host.call(plugin, "status", null));
      }
    }
  }
}
