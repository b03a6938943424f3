/*
 * Maps a network Throwable to the app's exception types with user-facing messages and logs each
 * mapping. Connection, host-lookup and socket failures become LocalNetworkException,
 * AuthExpiredException passes through unchanged, and anything else becomes MuffinServerException.
 */
package com.sk.muffin.ext

import com.sk.muffin.MuffinApplication
import com.sk.muffin.R
import com.sk.muffin.network.exception.AuthExpiredException
import com.sk.muffin.network.exception.LocalNetworkException
import com.sk.muffin.network.exception.MuffinServerException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import timber.log.Timber

val Throwable.handledNetworkException: Throwable get() {
    val context = MuffinApplication.appContext
    return when (this) {
        is ConnectException,
        is UnknownHostException,
        is SocketException -> LocalNetworkException(context.getString(R.string.network_unstable))
        is AuthExpiredException -> this
        else -> MuffinServerException(context.getString(R.string.server_response_error_message))
    }.also {
        // Inside also, this is still the original throwable and it is the mapped one.
        Timber.d("Network exception handled. Original : $this, Handled : $it")
    }
}
