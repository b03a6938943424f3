/*
 * Forwards the login SDK's outcome to a waiting Flutter call. On success it replies with the
 * access token and then starts a profile request handled by AuthProfileCallback. On failure or
 * error it shows a toast and replies null.
 */
package com.sk.muffin.flutter

import android.widget.Toast
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import io.flutter.plugin.common.MethodChannel

class AuthLoginCallback(
    private val channels: HostMethodChannels,
    private val result: MethodChannel.Result
) : OAuthLoginCallback {
    override fun onSuccess() {
        result.success(NaverIdLoginSDK.getAccessToken())
        NidOAuthLogin().callProfileApi(AuthProfileCallback(channels))
    }

    override fun onFailure(httpStatus: Int, message: String) {
        val errorCode = NaverIdLoginSDK.getLastErrorCode().code
        val errorDescription = NaverIdLoginSDK.getLastErrorDescription()
        Toast.makeText(channels.context, "[$errorCode] $errorDescription", Toast.LENGTH_SHORT).show()
        // Failures still answer through success with null rather than error, so the Dart side
        // simply sees no token.
        result.success(null)
    }

    override fun onError(errorCode: Int, message: String) {
        this.onFailure(errorCode, message)
    }
}
