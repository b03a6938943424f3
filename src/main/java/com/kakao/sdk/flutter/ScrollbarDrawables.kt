/*
 * Forwards scrollbar drawables to an InAppWebView's own setters, one method per axis and part,
 * with no checks or state. @JvmStatic makes each one a real static method, so Java code calls
 * ScrollbarDrawables.setVerticalThumb(view, drawable) without going through INSTANCE.
 */
package com.kakao.sdk.flutter

import android.graphics.drawable.Drawable

import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.InAppWebView

object ScrollbarDrawables {
    @JvmStatic
    fun setVerticalThumb(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setVerticalScrollbarThumbDrawable(drawable)
    }

    @JvmStatic
    fun setVerticalTrack(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setVerticalScrollbarTrackDrawable(drawable)
    }

    @JvmStatic
    fun setHorizontalThumb(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setHorizontalScrollbarThumbDrawable(drawable)
    }

    @JvmStatic
    fun setHorizontalTrack(inAppWebView: InAppWebView, drawable: Drawable) {
        inAppWebView.setHorizontalScrollbarTrackDrawable(drawable)
    }
}
