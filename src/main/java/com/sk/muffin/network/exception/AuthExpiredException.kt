/*
 * An IOException that NetworkExceptionInterceptor throws when a response has HTTP code 401.
 */
package com.sk.muffin.network.exception

import java.io.IOException

data class AuthExpiredException(val msg: String?): IOException(msg)
