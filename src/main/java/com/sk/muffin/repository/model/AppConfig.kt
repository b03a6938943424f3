/*
 * Immutable data classes hold one nested configuration tree, with common, server, web and app
 * sections reached only through the muffin root.
 */
package com.sk.muffin.repository.model

data class AppConfig(
    val muffin: MuffinConfig
) {
    data class MuffinConfig(
        val common: MuffinCommonConfig,
        val server: MuffinServerConfig,
        val web: MuffinWebConfig,
        val app: MuffinAppConfig
    )

    data class MuffinCommonConfig(
        val csPhoneNumber: String
    )

    /**
     * Maintenance flag, message and URL are separate fields; nothing here links them.
     */
    data class MuffinServerConfig(
        val isMaintenance: Boolean,
        val maintenanceMessage: String,
        val maintenanceUrl: String,
        val gatewayUrl: String
    )

    data class MuffinWebConfig(
        val baseUrl: String,
        val homeUrl: String,
        val gateUrl: String
    )

    /**
     * Versions are plain strings, so any comparison happens elsewhere.
     */
    data class MuffinAppConfig(
        val requireVersion: String,
        val latestVersion: String
    )
}
