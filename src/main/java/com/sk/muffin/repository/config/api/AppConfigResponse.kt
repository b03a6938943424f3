/*
 * Describes the nested app configuration returned by the config endpoint, split into common,
 * server, server-status, web and aos sections; every section and field is nullable, so callers
 * must handle absent values.
 */
package com.sk.muffin.repository.config.api

data class AppConfigResponse(
    val muffin: MuffinConfigResponse?,
) {
    data class MuffinConfigResponse(
        val common: MuffinCommonConfigResponse?,
        val server: MuffinServerConfigResponse?,
        val serverStatus: MuffinServerStatusConfigResponse?,
        val web: MuffinWebConfigResponse?,
      val aos: MuffinAppConfigResponse?,
    )

    data class MuffinAppConfigResponse(
      val requiredVersion: String?,
      val latestVersion: String?,
    )

    data class MuffinCommonConfigResponse(
        val csPhoneNumber: String?,
    )

    data class MuffinServerConfigResponse(
        val gatewayUrl: String?,
    )

    /**
     * isMaintenance is a nullable Boolean, so null is a third state distinct from false.
     */
    data class MuffinServerStatusConfigResponse(
        val isMaintenance: Boolean?,
        val message: String?,
        val maintenanceUrl: String?,
    )

    data class MuffinWebConfigResponse(
        val baseUrl: String?,
        val homeUrl: String?,
      val gateUrl: String?,
    )
}
