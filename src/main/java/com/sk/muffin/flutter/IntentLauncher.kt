/*
 * Parses an intent URI string, starts the intent from the foreground activity, and replies with
 * the intent's data URI as text.
 */
package com.sk.muffin.flutter

import android.content.Intent
import com.sk.muffin.MuffinApplication
import io.flutter.plugin.common.MethodChannel

class IntentLauncher(private val uriString: String, private val result: MethodChannel.Result) {
    suspend operator fun invoke() {
        runCatching {
            val intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
            val packageName = intent.data?.toString()
            MuffinApplication.foregroundActivity?.startActivity(intent)
            result.success(packageName)
        }.onFailure { result.error("", it.message, null) }
    }
}
