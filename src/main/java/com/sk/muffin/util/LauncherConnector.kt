package com.sk.muffin.util

import android.net.Uri
import android.util.Base64
import kotlin.text.Charsets

object LauncherConnector {

  const val URL_CONFIG_PROD = "https://cdn.config-host.example/init/initialize_v2.json"

  var needProdConfig: Boolean = false

  var launcherAppSchemeUrl: String? = null

  fun parseLauncherUrlScheme(url: String) {
    runCatching {
      Uri.parse(url).run {
        // The host carries a Base64 (URL-safe) encoded timestamp in milliseconds
        val isFresh: Boolean = host?.run {
          kotlin.runCatching {
            // A decode failure or a non-numeric value yields false, so the link is ignored.
            String(Base64.decode(this, Base64.URL_SAFE), Charsets.UTF_8).toLong() > System.currentTimeMillis() - 5000
          }.getOrDefault(false)
        } ?: return
        // Accept only links created within the last five seconds
        if (isFresh) {
          launcherAppSchemeUrl = url
          // A missing or other server value sets this to false.
          needProdConfig = arrayOf("blue", "green").contains(this.getQueryParameter("server"))
        }
      }
    }
  }

}
