/*
 * Registered so the web layer can reach the usage recorder by name; it has no native methods.
 */
package com.syrolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UsageRecorder")
public class UsageRecorderPlugin extends Plugin {}
