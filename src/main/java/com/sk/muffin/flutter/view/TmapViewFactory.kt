/*
 * Creates the native TMap platform view for Flutter, handing it the engine, context and view id,
 * along with the creation arguments decoded by the standard message codec.
 */
package com.sk.muffin.flutter.view

import android.content.Context

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class TmapViewFactory(
    private val flutterEngine: FlutterEngine,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become null params.
        val params = args as? Map<String?, Any?>
        return HostTmapView(flutterEngine, context, viewId, params)
    }

    companion object {
        const val VIEW_TYPE_TMAP = "tmap_view"
    }
}
