/*
 * Registered so the web layer can reach the watch app by name; it has no native methods.
 */
package com.syrolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WatchApp")
public class WatchAppPlugin extends Plugin {}
