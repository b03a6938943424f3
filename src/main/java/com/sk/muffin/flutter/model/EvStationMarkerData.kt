/*
 * Immutable record for one EV station marker: two ids, label, charge speed type, enabled and
 * selected flags, position and image.
 */
package com.sk.muffin.flutter.model

data class EvStationMarkerData(
    val id: String,
    val markerId: String,
    val text: String,
    val chargeSpeedType: String,
    val isEnabled: Boolean,
    val isSelected: Boolean,
    val latLng: LatLng,
    val imageBase64: String?
)
