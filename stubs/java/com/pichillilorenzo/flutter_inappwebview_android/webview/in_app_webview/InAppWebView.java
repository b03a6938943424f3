// Stand-in for flutter_inappwebview's InAppWebView: a plain WebView.
package com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview;

import android.content.Context;
import android.webkit.WebView;

public class InAppWebView extends WebView {
  public InAppWebView(Context context) {
    super(context);
  }
}
