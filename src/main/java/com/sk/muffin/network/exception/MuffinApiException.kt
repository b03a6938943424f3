/*
 * An IOException that carries the API's non-success response code and message, thrown by
 * successOrThrowException.
 */
package com.sk.muffin.network.exception

import java.io.IOException

data class MuffinApiException(val responseCode: Int?, val msg: String?) : IOException(msg)
