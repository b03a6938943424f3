/*
 * Keeps one process-wide device location on top of the fused location provider from Google Play
 * services. initialize must be called before the other methods, because it sets the lateinit
 * clients, and it also seeds the state from the last known location. currentLocation() picks the
 * best available value, and both the seed and the continuous callback push that value into a
 * StateFlow. currentLocationOneTime serves single requests. The requestingLocationUpdates flag
 * links the two paths: while continuous updates run, one-time requests reuse the cached value.
 */
package com.sk.muffin.gps

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import androidx.core.location.LocationManagerCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import timber.log.Timber

object GpsManager {
    private const val UPDATE_INTERVAL_IN_MILLISECONDS = 1000L
    private const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L

    private var context: Application? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var settingsClient: SettingsClient
    private var mapboxLocation: Location? = null
    private var mockLocation: Location? = null
    private var currentLocation: Location? = null
    private var exception: Exception? = null

    /**
     * The flow is built when the object is created, while every stored location is still null, so
     * its first value is the fixed default position.
     */
    private val currentLocationFlow = MutableStateFlow(currentLocation())

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // lastLocation may be null, and currentLocation() then falls back to the mock, mapbox
            // or default value.
            val lastLocation = locationResult.lastLocation
            currentLocation = lastLocation
            currentLocationFlow.tryEmit(currentLocation())
        }
    }

    /**
     * Asks for high-accuracy fixes about every 1000 ms and accepts them as often as every 500 ms.
     */
    private val locationRequest = LocationRequest.create().apply {
        interval = UPDATE_INTERVAL_IN_MILLISECONDS
        fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private val locationSettingsRequest =
        LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build()

    private var requestingLocationUpdates: Boolean = false

    fun initialize(context: Application) {
        this.context = context
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        settingsClient = LocationServices.getSettingsClient(context)

        // lastLocation can be null, and currentLocation is then cleared. The flow gets
        // currentLocation(), so a mock location still comes first.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            currentLocation = location
            currentLocationFlow.tryEmit(currentLocation())
        }
    }

    fun setMockLocation(location: Location?) {
        mockLocation = location
    }

    fun isMockLocationEnabled(): Boolean = mockLocation != null

    // Prefers the mock location, then the mapbox location, then the last GPS fix, else a fixed default position
    fun currentLocation(): Location {
        return mockLocation ?: mapboxLocation ?: currentLocation ?: Location("").apply {
            latitude = 37.5693123
            longitude = 126.9813302
        }
    }

    fun currentLocationFlow(): StateFlow<Location> = currentLocationFlow

    fun currentLocationOneTime(callback: (Location) -> Unit) {
        // Continuous updates already keep currentLocation fresh, so the cached value is returned
        // at once.
        if (requestingLocationUpdates) {
            callback(currentLocation())
            return
        }

        // Guards against a second result arriving before removeLocationUpdates takes effect, so
        // the callback runs at most once.
        var callbackCalled = false
        val locCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val lastLocation = locationResult.lastLocation
                if (!callbackCalled && lastLocation != null) {
                    callback.invoke(lastLocation)
                    callbackCalled = true
                }
                fusedLocationClient.removeLocationUpdates(this)
            }
        }

        // requestLocationUpdates needs a Looper to deliver results. On a thread without one, the
        // request is skipped and the callback is not invoked.
        val looper = Looper.myLooper() ?: return

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locCallback,
            looper
        )
            .addOnFailureListener {
                // On failure the caller still gets a location, which may be the fixed default.
                callback(currentLocation())
            }
    }

    fun failedReason(): String? {
        return exception?.message
    }

    fun isLocationSettingEnabled(): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Returns false when initialize has not run or the location service is unavailable.
        return manager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        if (requestingLocationUpdates) return

        val looper = Looper.myLooper() ?: return

        val task = fusedLocationClient
            .requestLocationUpdates(
                locationRequest,
                locationCallback,
                looper
            )

        task.addOnSuccessListener {
            // The flag is set only once the request succeeds. On failure the error is kept for
            // failedReason.
            requestingLocationUpdates = true
        }.addOnFailureListener {
            requestingLocationUpdates = false
            exception = it

            Timber.d("[GPS] location update failed. $it")
        }
    }

    fun stopLocationUpdates() {
        // The flag is cleared right away, so currentLocationOneTime stops using the cached value
        // before the removal completes.
        requestingLocationUpdates = false
        fusedLocationClient
            .removeLocationUpdates(locationCallback)
            .addOnCompleteListener {
                requestingLocationUpdates = false
            }
    }

    fun getLocationSettingTask(): Task<LocationSettingsResponse> {
        // The task fails with an exception when the device settings do not satisfy the
        // high-accuracy request.
        return settingsClient.checkLocationSettings(locationSettingsRequest)
    }
}
