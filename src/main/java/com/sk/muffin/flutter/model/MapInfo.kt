/*
 * Immutable map state of zoom, centre and corner distance in meters, each nullable.
 */
package com.sk.muffin.flutter.model

data class MapInfo(
    val zoomLevel: Double?,
    val center: LatLng?,
    val distanceToCornerMeter: Float?
)
