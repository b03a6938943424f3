package com.kakao.sdk.flutter

import android.graphics.drawable.Drawable

import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.InAppWebView

object `Utility$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setVerticalScrollbarThumbDrawable(drawable)
    }

    @JvmStatic
    fun `m$1`(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setVerticalScrollbarTrackDrawable(drawable)
    }

    @JvmStatic
    fun `m$2`(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setHorizontalScrollbarThumbDrawable(drawable)
    }

    @JvmStatic
    fun `m$3`(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setHorizontalScrollbarTrackDrawable(drawable)
    }
}
