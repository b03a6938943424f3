package com.sk.muffin.flutter

import com.sk.muffin.repository.model.AppConfig
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext

/**
 * Host-side collector that forwards the configured Muffin home URL through the pending [MethodChannel.Result].
 *
 * @property result The pending Flutter [MethodChannel.Result] to complete.
 */
internal class HomeUrlCollector(
    private val result: MethodChannel.Result,
) {
    /**
     * Delivers the home URL of a config update to Flutter, then cancels the collection it replies for.
     * Returns early, without cancelling, while no home URL is configured.
     */
    suspend operator fun invoke(config: Pair<AppConfig?, Throwable?>) {
        // Completing a result twice throws in Flutter; catching that keeps the job cancel below
        // reachable.
        runCatching {
            // runCatching is inline, so this return exits invoke and skips the cancel, keeping
            // collection alive.
            val url: String = config.first?.muffin?.web?.homeUrl ?: return

            result.success(url)
        }

        currentCoroutineContext().cancel()
    }
}
