/*
 * Registered so the web layer can reach native files by name; it has no native methods.
 */
package com.syrolio.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {}
