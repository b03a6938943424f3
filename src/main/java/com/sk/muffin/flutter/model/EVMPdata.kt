/*
 * Immutable record of a status code, message, card number and SDK id, all nullable.
 */
package com.sk.muffin.flutter.model

data class EVMPdata(
    val statusCode: String?,
    val statusMessage: String?,
    val cardNumber: String?,
    val sdkId: String?
)
