/*
 * Registered so the web layer can reach the phone display by name; it has no native methods.
 */
package com.syrolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PhoneDisplay")
public class PhoneDisplayPlugin extends Plugin {}
