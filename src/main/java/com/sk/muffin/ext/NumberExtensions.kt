/*
 * Converts dp to pixels using the system display density, formats longs with Korean-locale digit
 * grouping, and converts angles between degrees and radians.
 */
package com.sk.muffin.ext

import android.content.res.Resources
import java.text.DecimalFormat
import java.util.Locale

/**
 * Truncates toward zero, so with a density of 2.75, 3.dp is 8.25 and becomes 8.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Float.dp: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * Like dp, but keeps the fraction, for drawing sizes.
 */
val Int.getDp: Float
    get() = toFloat().dp

val Float.getDp: Float
    get() = dp

/**
 * For example, 1234567 becomes "1,234,567".
 */
fun Long.toCommaString(): String {
    return DecimalFormat.getNumberInstance(Locale.KOREA).format(this)
}

fun Double.toDegree(): Double {
    return this * 180.0 / Math.PI
}

fun Float.toDegree(): Float {
    return this * 180.0f / Math.PI.toFloat()
}

fun Double.toRadian(): Double {
    return this * Math.PI / 180.0
}

fun Float.toRadian(): Float {
    return this * Math.PI.toFloat() / 180.0f
}
