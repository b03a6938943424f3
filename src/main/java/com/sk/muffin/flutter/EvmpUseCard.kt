/*
 * Passes the card number to the foreground MainActivity's EVMP manager and replies with its result
 * as JSON. A missing MainActivity yields serialized null.
 */
package com.sk.muffin.flutter

import com.google.gson.Gson
import com.sk.muffin.MuffinApplication
import com.sk.muffin.ui.activity.MainActivity
import io.flutter.plugin.common.MethodChannel

suspend fun evmpUseCard(cardNumber: String, result: MethodChannel.Result) {
    val foregroundActivity = MuffinApplication.foregroundActivity as? MainActivity
    val manager = foregroundActivity?.muffinEVMPManager
    result.success(
        Gson().toJson(manager?.useCard(cardNumber))
    )
}
