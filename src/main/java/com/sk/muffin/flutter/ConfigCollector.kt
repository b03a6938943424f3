/*
 * Sends the first non-null app config to Flutter as JSON, then cancels the coroutine that is
 * collecting configs.
 */
package com.sk.muffin.flutter

import com.google.gson.Gson
import com.sk.muffin.repository.model.AppConfig
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext

class ConfigCollector(
    private val result: MethodChannel.Result
) {
    suspend operator fun invoke(config: Pair<AppConfig?, Throwable?>) {
        runCatching {
            // runCatching is inline, so a null config returns from invoke itself and skips the
            // cancel, leaving collection to wait for a later emission.
            config.first ?: return
            val model = Gson().toJson(config.first) ?: return
            result.success(model)
        }
        currentCoroutineContext().cancel()
    }
}
