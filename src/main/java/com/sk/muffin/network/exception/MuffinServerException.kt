/*
 * An IOException with a message, thrown by NetworkExceptionInterceptor for 5xx, 403 and 404
 * responses.
 */
package com.sk.muffin.network.exception

import java.io.IOException

data class MuffinServerException(val msg: String?): IOException(msg)
