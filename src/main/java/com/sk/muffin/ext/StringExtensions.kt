/*
 * Orders version strings numerically, so "3.10" ranks above "3.9" where a plain string compare
 * would not: the second parts give 10 against 9, so the result is 1. An empty string reads as "0".
 */
package com.sk.muffin.ext

/**
 * Compares dot-separated versions part by part as numbers: -1 when this is lower, 0 when equal, 1
 * when higher. A missing or non-numeric part counts as 0, so "3.1" equals "3.1.0".
 */
fun String.versionCompareTo(other: String): Int {
    val parts = split(".")
    val otherParts = other.split(".")
    for (i in 0 until maxOf(parts.size, otherParts.size)) {
        val part = parts.getOrNull(i)?.toIntOrNull() ?: 0
        val otherPart = otherParts.getOrNull(i)?.toIntOrNull() ?: 0
        if (part != otherPart) return if (part < otherPart) -1 else 1
    }
    return 0
}
