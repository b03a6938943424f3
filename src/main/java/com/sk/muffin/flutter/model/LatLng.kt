package com.sk.muffin.flutter.model

/**
 * A map coordinate in degrees, sent to and from Flutter as JSON.
 */
data class LatLng(
    val latitude: Double,
    val longitude: Double
)
