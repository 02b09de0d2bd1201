/*
 * Runs TntaDutyLocationService as the host would after Dart's start call, with only the GPS
 * provider enabled by default, and feeds it simulated fixes. Tests cover the foreground
 * notification and stop, standing down without location permission or with no enabled provider,
 * and where each fix goes: to Dart while the engine is attached, otherwise to the signed-in
 * driver's app_users document, throttled and republished when fixes stop. Marking the driver
 * online and availability reports to Dart are checked too.
 */
package com.jaldavik.tnta

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.booking.incoming.DutyOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DutyLocationTest {
    private val locationManager get() = Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        Host.reset()
        // Fused and network start off, so GPS is the only live provider until a test changes that.
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    /** Dart asks for the service; the host then runs the intent the app started. */
    private fun startOnDuty(dart: Dart, markOnline: Boolean): ServiceController<TntaDutyLocationService> {
        // The start call must answer true; markOnline decides whether isOnline is written.
        assertEquals(true, dart.call(DUTY, "start", mapOf("markOnline" to markOnline)).value)
        // The service runs only once the intent the app started is built and started here.
        val intent = Host.nextService()!!
        return Robolectric.buildService(TntaDutyLocationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun simulate(location: Location) {
        shadowOf(locationManager).simulateLocation(location)
        // Idling lets work posted from the fix run before any assertion.
        Host.idle()
    }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        // Float accuracy and speed reach Dart widened to 5.0 and 3.0.
        accuracy = 5f
        speed = 3f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun startTracksInTheForegroundAndStopEndsIt() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (activity, dart) = launchMain()
        val service = startOnDuty(dart, markOnline = true)
        // 7002 is the id the foreground notification is expected to carry.
        assertEquals(7002, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals(true, dart.call(DUTY, "isRunning").value)

        assertEquals(true, dart.call(DUTY, "stop").value)
        // stop asks the system to stop the service; destroy then plays the host's part.
        assertEquals(TntaDutyLocationService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(false, dart.call(DUTY, "isRunning").value)
        // No location request may remain on GPS after destroy.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun withoutLocationPermissionTheServiceStandsDown() {
        val (_, dart) = launchMain()
        val service = startOnDuty(dart, markOnline = true)
        // Without any location permission the service stops itself and reports not running.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(false, dart.call(DUTY, "isRunning").value)
    }

    @Test
    fun withNoEnabledProviderTheServiceStopsAndDutyStaysOff() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // All three providers are now off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val (_, dart) = launchMain()
        val service = startOnDuty(dart, markOnline = true)
        Host.idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The test expects duty to end up off, as the bubble code sees it.
        assertFalse(DutyOverlay.dutyOn)
    }

    @Test
    fun fixesGoToDartWhileTheEngineIsAttached() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (_, dart) = launchMain()
        startOnDuty(dart, markOnline = true)
        val location = fix(12.9, 77.6)
        // With the activity alive the fix goes to Dart as onLocation, a map with stationary false.
        simulate(location)
        assertEquals(
            listOf(mapOf("latitude" to 12.9, "longitude" to 77.6, "accuracy" to 5.0, "speed" to 3.0,
                "timestamp" to location.time, "stationary" to false)),
            dart.calls("onLocation"),
        )
    }

    @Test
    fun withoutEngineFixesGoToFirestoreThrottledAndRepublishedAsStationary() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Host.signIn("driver-loc")
        Host.document("app_users/driver-loc").set(mapOf("name" to "Ravi"))
        val (activity, dart) = launchMain()
        startOnDuty(dart, markOnline = false)
        // Destroying the activity detaches the engine, so later fixes go to Firestore instead.
        activity.pause().stop().destroy()

        simulate(fix(12.9, 77.6))
        assertEquals(12.9, Host.field("app_users/driver-loc", "latitude"))
        assertNotNull(Host.field("app_users/driver-loc", "lastLocationUpdatedAt"))
        // markOnline was false, so isOnline is never written.
        assertNull(Host.field("app_users/driver-loc", "isOnline"))

        Host.idle(3_000)
        simulate(fix(13.0, 77.6))
        // A fix 3 s after the first write is dropped, and one a second later is written, so writes
        // are expected at most every 3 to 4 s.
        assertEquals(12.9, Host.field("app_users/driver-loc", "latitude"))
        Host.idle(1_000)
        simulate(fix(13.1, 77.6))
        assertEquals(13.1, Host.field("app_users/driver-loc", "latitude"))

        // No fix for 45 s: the check that runs every 45 s republishes the last one as stationary.
        Host.document("app_users/driver-loc").update("latitude", 0.0)
        // Zeroing latitude first proves the 13.1 seen after 86 s was written again, not left over.
        Host.idle(86_000)
        assertEquals(13.1, Host.field("app_users/driver-loc", "latitude"))
    }

    @Test
    fun markOnlineSetsIsOnline() {
        // Coarse permission alone is enough here.
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Host.signIn("driver-online")
        Host.document("app_users/driver-online").set(emptyMap())
        val (activity, dart) = launchMain()
        startOnDuty(dart, markOnline = true)
        activity.pause().stop().destroy()
        simulate(fix(12.9, 77.6))
        // With markOnline true the written fix also sets isOnline.
        assertEquals(true, Host.field("app_users/driver-online", "isOnline"))
    }

    @Test
    fun availabilityFollowsTheProviders() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (_, dart) = launchMain()
        startOnDuty(dart, markOnline = true)
        val providers = shadowOf(locationManager)
        // Starting from GPS only, at least one provider stays on until the last change turns GPS
        // off; only two calls are expected, true then false, so unchanged availability is not sent
        // again.
        for ((provider, on) in listOf(LocationManager.NETWORK_PROVIDER to true, LocationManager.GPS_PROVIDER to false,
                LocationManager.GPS_PROVIDER to true, LocationManager.NETWORK_PROVIDER to false, LocationManager.GPS_PROVIDER to false)) {
            providers.setProviderEnabled(provider, on)
            Host.idle()
        }
        assertEquals(listOf(true, false), dart.calls("onAvailability"))
    }
}
