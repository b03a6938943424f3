/*
 * An OkHttp interceptor that sets the configured Content-Type header on every outgoing request
 * before passing it on, replacing any value the request already had.
 */
package com.sk.muffin.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class ContentTypeInterceptor(private val contentType: String): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request().newBuilder().apply {
            header(KEY_CONTENT_TYPE, contentType)
        }.build()
        return chain.proceed(original)
    }

    companion object {
        private const val KEY_CONTENT_TYPE = "Content-Type"
    }

}
