/*
 * Tests GpsManager, a singleton object, for the location it reports and for how it behaves without
 * Play services. deliver reaches the object's private locationCallback by reflection and hands it
 * a LocationResult, as the fused client would. A null fix is sent as an empty result, which clears
 * the last fix. Because GpsManager keeps its state across tests, the first test clears its fix in
 * a finally block, so the default location is reported again afterwards.
 */
package com.sk.muffin.gps

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.sk.muffin.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsManagerTest {
    /**
     * The longitude is fixed, so the latitude alone tells fixes apart.
     */
    private fun location(lat: Double) = Location("test").apply { latitude = lat; longitude = 127.0 }

    /**
     * The fallback reported when there is neither a mock nor a fix.
     */
    private fun assertDefault(location: Location) {
        assertEquals(37.5693123, location.latitude, 0.0)
        assertEquals(126.9813302, location.longitude, 0.0)
    }

    /** What the fused location client calls with each fix. */
    private fun deliver(fix: Location?) {
        val callback = GpsManager::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
            .get(GpsManager) as LocationCallback
        // listOfNotNull turns a null fix into an empty result.
        callback.onLocationResult(LocationResult.create(listOfNotNull(fix)))
    }

    @Test
    fun currentLocationIsTheMockThenTheLastFixThenTheDefault() {
        assertDefault(GpsManager.currentLocation())
        val fix = location(35.1)
        try {
            deliver(fix)
            assertSame(fix, GpsManager.currentLocation())
            assertSame(fix, GpsManager.currentLocationFlow().value)
            val mock = location(33.4)
            // A mock takes precedence over the fix. Removing it falls back to the fix, not to the
            // default.
            GpsManager.setMockLocation(mock)
            assertTrue(GpsManager.isMockLocationEnabled())
            assertSame(mock, GpsManager.currentLocation())
            GpsManager.setMockLocation(null)
            assertFalse(GpsManager.isMockLocationEnabled())
            assertSame(fix, GpsManager.currentLocation())
        } finally {
            deliver(null)
        }
        assertDefault(GpsManager.currentLocation())
        assertDefault(GpsManager.currentLocationFlow().value)
    }

    @Test
    fun withoutPlayServicesRequestsFallBackAndFailuresAreReported() {
        var oneTime: Location? = null
        GpsManager.currentLocationOneTime { oneTime = it }
        GpsManager.startLocationUpdates()
        val settings = GpsManager.getLocationSettingTask()
        // All three finish asynchronously, so this waits for the one-time callback, the settings
        // task and a recorded failure reason together.
        awaitUntil { oneTime != null && settings.isComplete && GpsManager.failedReason() != null }
        assertDefault(oneTime!!)
        // The one-time request still answers the default. The failure reason starts with the
        // status code and the message of the unavailable API.
        assertTrue(GpsManager.failedReason()!!.startsWith("17: API: LocationServices.API is not available"))
        assertEquals(17, (settings.exception as ApiException).statusCode)

        val locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        // The setting check follows the shadow LocationManager's toggle both ways.
        locationManager.setLocationEnabled(true)
        assertTrue(GpsManager.isLocationSettingEnabled())
        locationManager.setLocationEnabled(false)
        assertFalse(GpsManager.isLocationSettingEnabled())
    }
}
