/*
 * An IOException subtype holding only an optional message, passed through as its message.
 */
package com.sk.muffin.network.exception

import java.io.IOException

data class LocalNetworkException(val msg: String?): IOException(msg)
