/*
 * Keeps the web view's content clear of the system bars by giving it margins the size of the
 * window insets.
 */
package com.syrolio.mobile;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

final class PhoneInsets {
  private PhoneInsets() {}

  static void install(BridgeActivity activity) {
    View webView = activity.getBridge().getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
      Insets bars = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
      );
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.setMargins(bars.left, bars.top, bars.right, bars.bottom);
      view.setLayoutParams(params);
      return WindowInsetsCompat.CONSUMED;
    });
    ViewCompat.requestApplyInsets(webView);
  }
}
