package com.sk.muffin.flutter

import io.flutter.plugin.common.MethodChannel

/**
 * Host-side collector that forwards repository config changes to the pending home-URL result handler.
 *
 * @property host The shared channel/activity holder used for lifecycle bookkeeping.
 * @property result The pending Flutter [MethodChannel.Result] to complete.
 */
internal class NetworkConfigCollector(
    private val host: HostMethodChannels,
    private val result: MethodChannel.Result,
) {
    /**
     * Collects configuration updates until the coroutine is cancelled.
     */
    suspend operator fun invoke() {
        // Every emission goes to one HomeUrlCollector replying to this result, which cancels this
        // collection, and only this one, once it has replied.
        host.configRepository.configStateFlow.collect(HomeUrlCollector(result)::invoke)
    }
}
