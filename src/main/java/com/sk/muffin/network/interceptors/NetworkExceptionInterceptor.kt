/*
 * An OkHttp interceptor that maps HTTP error codes to typed IOExceptions with localized messages:
 * 5xx, 403 and 404 become MuffinServerException, and 401 becomes AuthExpiredException. Every
 * failure, whether thrown here or by proceed, is rethrown after conversion through
 * handledNetworkException.
 */
package com.sk.muffin.network.interceptors

import com.sk.muffin.MuffinApplication
import com.sk.muffin.R
import com.sk.muffin.ext.handledNetworkException
import com.sk.muffin.network.exception.AuthExpiredException
import com.sk.muffin.network.exception.MuffinServerException
import okhttp3.Interceptor
import okhttp3.Response

class NetworkExceptionInterceptor(): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        return runCatching {
            val response = chain.proceed(chain.request())

            // check for non response or server errors
            if (response.code in 500..599 || response.code in arrayOf(403, 404)) {
                // Closing before throwing releases the response body, since the caller never
                // receives this response.
                response.close()
                throw MuffinServerException(msg = MuffinApplication.appContext.getString(R.string.server_response_error_message))
            }

            // check for expired token
            if (response.code == 401) {
                response.close()
                throw AuthExpiredException(msg = MuffinApplication.appContext.getString(R.string.auth_expired_desc))
            }

            response
        }.onFailure {
            throw it.handledNetworkException
        }.getOrThrow()
    }
}
