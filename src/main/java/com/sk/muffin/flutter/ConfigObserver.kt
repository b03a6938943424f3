/*
 * Collects the repository's config flow and hands each value to ConfigCollector, which cancels
 * collection once it has answered.
 */
package com.sk.muffin.flutter

import io.flutter.plugin.common.MethodChannel

class ConfigObserver(private val channels: HostMethodChannels, result: MethodChannel.Result) {
    private val collector = ConfigCollector(result)

    suspend fun observe() {
        channels.configRepository.configStateFlow.collect {
            collector(it)
        }
    }
}
