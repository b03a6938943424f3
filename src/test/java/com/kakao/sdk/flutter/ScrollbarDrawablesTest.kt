/*
 * Checks that each of the four ScrollbarDrawables helpers sets its own scrollbar drawable on an
 * InAppWebView and no other. Each helper gets a separate drawable, and all four slots are read
 * back in order.
 */
package com.kakao.sdk.flutter

import android.graphics.drawable.ColorDrawable
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.InAppWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScrollbarDrawablesTest {
    @Test
    fun eachHelperSetsItsOwnScrollbarDrawable() {
        val view = InAppWebView(RuntimeEnvironment.getApplication())
        // Four separate instances, so a helper that wrote into another slot would break the list
        // comparison.
        val drawables = List(4) { ColorDrawable(it + 1) }
        ScrollbarDrawables.setVerticalThumb(view, drawables[0])
        ScrollbarDrawables.setVerticalTrack(view, drawables[1])
        ScrollbarDrawables.setHorizontalThumb(view, drawables[2])
        ScrollbarDrawables.setHorizontalTrack(view, drawables[3])
        assertEquals(drawables, listOf(view.verticalScrollbarThumbDrawable, view.verticalScrollbarTrackDrawable,
            view.horizontalScrollbarThumbDrawable, view.horizontalScrollbarTrackDrawable))
    }
}
