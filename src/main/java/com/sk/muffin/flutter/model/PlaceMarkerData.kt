/*
 * Immutable place marker with id, label, position and a required, non-null image string.
 */
package com.sk.muffin.flutter.model

data class PlaceMarkerData(
    val id: String,
    val text: String,
    val latLng: LatLng,
    val imageBase64: String
)
