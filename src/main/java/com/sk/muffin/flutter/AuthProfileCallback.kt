/*
 * Handles the profile request started after a successful login. A successful response is only
 * logged through Timber, and errors or failures show a toast with the code and message.
 */
package com.sk.muffin.flutter

import android.widget.Toast
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import timber.log.Timber

class AuthProfileCallback(private val channels: HostMethodChannels) : NidProfileCallback<NidProfileResponse> {
    override fun onSuccess(result: NidProfileResponse) {
        Timber.d("------------------------------------------")
        Timber.d("naver result : $result")
        Timber.d("------------------------------------------")
    }

    override fun onError(errorCode: Int, message: String) {
        // Nothing here replies to Flutter, because AuthLoginCallback has already sent the token
        // before this request starts.
        this.onFailure(errorCode, message)
    }

    override fun onFailure(httpStatus: Int, message: String) {
        Toast.makeText(channels.context, "[$httpStatus] $message", Toast.LENGTH_SHORT).show()
    }
}
