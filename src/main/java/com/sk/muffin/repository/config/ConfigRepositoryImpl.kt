/*
 * Loads the app configuration JSON through Retrofit and keeps it in a state flow that the rest of
 * the app reads. refreshConfig first resets the state to (null, null), then calls requestConfig.
 * requestConfig fetches from a URL chosen by LauncherConnector.needProdConfig and retries after a
 * one-second pause. The response is mapped into AppConfig, filling in defaults for any missing
 * fields. Either the mapped config or the final error then replaces the state.
 */
package com.sk.muffin.repository.config

import android.content.Context
import com.sk.muffin.repository.config.api.AppConfigResponse
import com.sk.muffin.repository.config.api.ConfigApiService
import com.sk.muffin.repository.model.AppConfig
import com.sk.muffin.repository.model.AppConfig.MuffinAppConfig
import com.sk.muffin.repository.model.AppConfig.MuffinCommonConfig
import com.sk.muffin.repository.model.AppConfig.MuffinConfig
import com.sk.muffin.repository.model.AppConfig.MuffinServerConfig
import com.sk.muffin.repository.model.AppConfig.MuffinWebConfig
import com.sk.muffin.util.LauncherConnector
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.single
import retrofit2.Retrofit

/***
 * 서버 설정값 등을 받아 앱 실행중 참조할 수 있도록 유지 및 갱신
 */
class ConfigRepositoryImpl @Inject constructor(
    @ApplicationContext val context: Context,
    retrofit: Retrofit,
) : ConfigRepository, CoroutineScope {

    companion object {
        /**
         * Passed to retry, so a failing request is attempted at most four times: one first try
         * plus three retries.
         */
        const val RETRIES_APP_CONFIG_ERR = 3L  //앱 설정값 API 실패 시 재요청 횟수
    }

    /**
     * Coroutines launched on this object default to the IO dispatcher. refreshConfig does not use
     * this scope itself and runs in its caller's coroutine.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    private val emptyAuthConfigApi = retrofit.create(ConfigApiService::class.java)

    //region [App Config]
    private val _mutableConfigStateFlow = MutableStateFlow<Pair<AppConfig?, Throwable?>>(null to null)
    /**
     * Readers get a read-only view. (null, null) means there is no result yet, either before the
     * first load or while a refresh is running.
     */
    override val configStateFlow: StateFlow<Pair<AppConfig?, Throwable?>> = _mutableConfigStateFlow

    override suspend fun refreshConfig() {
        // Clearing first lets observers tell an ongoing reload apart from the previous result.
        _mutableConfigStateFlow.value = null to null
        try {
            val appConfig = requestConfig()
            _mutableConfigStateFlow.emit(appConfig to null)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller stops the refresh instead of being published
            // as a config error.
            throw e
        } catch (e: Throwable) {
            // Failure other than cancellation is published instead of thrown, so callers must
            // read the error from the flow.
            _mutableConfigStateFlow.emit(null to e)
        }
    }

    // 실패 시 1초 후 재요청
    private suspend fun requestConfig(): AppConfig = flow {
        // needProdConfig picks between the launcher's production URL and the fixed CDN URL.
        val response = if (LauncherConnector.needProdConfig) {
            emptyAuthConfigApi.getAppConfig(LauncherConnector.URL_CONFIG_PROD)
        } else {
            emptyAuthConfigApi.getAppConfig("https://cdn.appconfig.example/init/initialize_v2.json")
        }
        // Each missing section or field maps to a default: an empty string, false for maintenance,
        // or a fixed fallback phone number. A partial response therefore still yields a complete
        // AppConfig.
        emit(response.convertAppConfigRespToModel())
    }.retry(RETRIES_APP_CONFIG_ERR) {
        delay(1000)
        true
    }.single()
    //endregion [App Config]

    private fun AppConfigResponse.convertAppConfigRespToModel(): AppConfig = AppConfig(
        MuffinConfig(
            MuffinCommonConfig(csPhoneNumber = muffin?.common?.csPhoneNumber ?: "1500-0000"),
            MuffinServerConfig(
                isMaintenance = muffin?.serverStatus?.isMaintenance ?: false,
                maintenanceMessage = muffin?.serverStatus?.message ?: "",
                maintenanceUrl = muffin?.serverStatus?.maintenanceUrl ?: "",
                gatewayUrl = muffin?.server?.gatewayUrl ?: "",
            ),
            MuffinWebConfig(
                baseUrl = muffin?.web?.baseUrl ?: "",
                homeUrl = muffin?.web?.homeUrl ?: "",
                gateUrl = muffin?.web?.gateUrl ?: "",
            ),
            MuffinAppConfig(
                requireVersion = muffin?.aos?.requiredVersion ?: "",
                latestVersion = muffin?.aos?.latestVersion ?: "",
            ),
        )
    )
}
