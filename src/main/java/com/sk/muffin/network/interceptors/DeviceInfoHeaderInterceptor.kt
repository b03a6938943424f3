/*
 * An OkHttp interceptor that stamps every request with a fixed set of device and app headers: a
 * stored device UUID, model, OS version, manufacturer, app version, timezone, a constant signature
 * string and the OS name.
 */
package com.sk.muffin.network.interceptors

import android.os.Build
import com.sk.muffin.BuildConfig
import com.sk.muffin.dataStore
import com.sk.muffin.ext.muffinUuid
import java.util.TimeZone
import okhttp3.Interceptor
import okhttp3.Response

class DeviceInfoHeaderInterceptor(): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request().newBuilder().also {
            // header() replaces any same-named header already on the request rather than adding a
            // duplicate.
            deviceHeaderInfoMap.forEach { (key, value) ->
                it.header(key, value)
            }
        }.build()
        return chain.proceed(original)
    }

    companion object {
        private const val KEY_DEVICE_UUID = "x-app-device-uuid"
        private const val KEY_DEVICE_MODEL_NAME = "x-app-device-model-name"
        private const val KEY_DEVICE_OS_VERSION = "x-app-device-os-version"
        private const val KEY_DEVICE_MANUFACTURER = "x-app-device-manufacturer"
        private const val KEY_APP_VERSION = "x-app-version"
        private const val KEY_APP_TIMEZONE_ID = "x-app-timezone-id"
        private const val KEY_MUFFIN_SIGNATURE = "x-muffin-signature"
        private const val KEY_DEVICE_OS_NAME = "x-app-device-os"

        /**
         * This map is built once, when the companion object is first initialized, so the timezone
         * and the UUID read from dataStore are captured then and not refreshed per request.
         */
        val deviceHeaderInfoMap = mapOf(
            KEY_DEVICE_UUID to dataStore.muffinUuid(),
            KEY_DEVICE_MODEL_NAME to Build.MODEL,
            KEY_DEVICE_OS_VERSION to "${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}",
            KEY_DEVICE_MANUFACTURER to Build.MANUFACTURER,
            KEY_APP_VERSION to BuildConfig.VERSION_NAME,
            KEY_APP_TIMEZONE_ID to TimeZone.getDefault().id,
            KEY_MUFFIN_SIGNATURE to "bXVmZmluYXBw",
            KEY_DEVICE_OS_NAME to "android"
        )
    }
}
