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
        val drawables = List(4) { ColorDrawable(it + 1) }
        `Utility$$ExternalSyntheticApiModelOutline0`.m(view, drawables[0])
        `Utility$$ExternalSyntheticApiModelOutline0`.`m$1`(view, drawables[1])
        `Utility$$ExternalSyntheticApiModelOutline0`.`m$2`(view, drawables[2])
        `Utility$$ExternalSyntheticApiModelOutline0`.`m$3`(view, drawables[3])
        assertEquals(drawables, listOf(view.verticalScrollbarThumbDrawable, view.verticalScrollbarTrackDrawable,
            view.horizontalScrollbarThumbDrawable, view.horizontalScrollbarTrackDrawable))
    }
}
