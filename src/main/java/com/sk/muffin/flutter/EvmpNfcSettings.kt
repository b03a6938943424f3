/*
 * Opens the NFC settings screen from the foreground activity, and falls back to the wireless
 * settings screen if that launch throws. Flutter gets true either way, even when there is no
 * foreground activity.
 */
package com.sk.muffin.flutter

import android.content.Intent
import android.provider.Settings
import com.sk.muffin.MuffinApplication
import io.flutter.plugin.common.MethodChannel

suspend fun evmpNfcSettings(result: MethodChannel.Result) {
    runCatching {
        MuffinApplication.foregroundActivity?.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        result.success(true)
    }.onFailure {
        MuffinApplication.foregroundActivity?.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        result.success(true)
    }
}
