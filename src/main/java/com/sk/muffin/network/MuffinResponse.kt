/*
 * Wraps an API reply's code and message, and guards reading the result so that any non-success
 * code throws a MuffinApiException instead.
 */
package com.sk.muffin.network

import com.sk.muffin.network.exception.MuffinApiException

data class MuffinResponse<out T>(val responseCode: Int, val message: String) {

    var result: @UnsafeVariance T? = null
        @Throws(MuffinApiException::class)
        get() {
            responseCode.successOrThrowException(message)
            return field
        }
        private set

}

@Throws(MuffinApiException::class)
fun Int.successOrThrowException(message: String) {
    // Only code 0 counts as success; for example, code 5 throws with the given message.
    val successArray = arrayOf(
        0
    )
    if (!successArray.contains(this)) {
        throw MuffinApiException(this, message)
    }
}
