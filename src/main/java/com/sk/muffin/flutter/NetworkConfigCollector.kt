package com.sk.muffin.flutter

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.flow.collectLatest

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
        // collectLatest cancels an unfinished handler when a newer config arrives; every emission
        // goes to one HomeUrlCollector replying to this result.
        host.configRepository.configStateFlow.collectLatest(HomeUrlCollector(host, result)::invoke)
    }
}
