package com.fenrilin.driverpartner

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class LocationServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)
    private val started = mutableListOf<ServiceController<LocationService>>()

    @Before
    fun setUp() {
        LocationService.resetDistance(app)
    }

    private fun start(): LocationService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        started += controller
        return controller.get()
    }

    /** Hands fixes to the service's own LocationCallback, as Play services would. */
    private fun LocationService.deliver(vararg fixes: Location) {
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(this) as LocationCallback).onLocationResult(LocationResult.create(fixes.toList()))
    }

    /** A fix [north] metres north of a start point, [seconds] after the start. */
    private fun fix(north: Double, seconds: Long, accuracy: Float = 5f, speed: Float = 10f) = Location("gps").apply {
        latitude = 22.5726 + north / 110_760.0
        longitude = 88.3639
        this.accuracy = accuracy
        time = 1_700_000_000_000L + seconds * 1000
        this.speed = speed
    }

    private fun distanceAfter(vararg fixes: Location): Float {
        started.forEach { it.destroy() }
        started.clear()
        LocationService.resetDistance(app)
        start().deliver(*fixes)
        return LocationService.liveDistance
    }

    @Test
    fun driveAddsConfirmedLegsAndSavesTheTotal() {
        val fixes = listOf(fix(0.0, 0), fix(30.0, 3), fix(75.0, 6), fix(100.0, 9), fix(160.0, 12))
        start().deliver(*fixes.toTypedArray())
        // The last leg stays a candidate until a later fix confirms it.
        val expected = (0 until 3).map { fixes[it].distanceTo(fixes[it + 1]) }.sum()
        assertEquals(expected, LocationService.liveDistance, 0.01f)
        assertEquals(100f, LocationService.liveDistance, 1f)
        val end = System.currentTimeMillis() + 5000
        while (prefs.getFloat("total_distance_today", 0f) != expected && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected, prefs.getFloat("total_distance_today", 0f), 0.01f)
    }

    @Test
    fun filterRulesAddNothing() {
        // inaccurate fix where a confirmation would come
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(30.0, 3), fix(60.0, 6, accuracy = 50f)))
        // jitter: steps under 10 m never count, however many
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(9.0, 3), fix(18.0, 6), fix(27.0, 9), fix(36.0, 12)))
        // a jump faster than 36 m/s drops the pending leg
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(30.0, 3), fix(180.0, 6), fix(210.0, 9)))
        // a large move while the GPS reports near-zero speed
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(30.0, 3), fix(60.0, 6, speed = 0.5f)))
        // a gap over 30 s restarts from the new point
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(30.0, 3), fix(60.0, 40)))
        // a candidate that the next fix does not confirm (it drifts back onto the candidate)
        assertEquals(0f, distanceAfter(fix(0.0, 0), fix(30.0, 3), fix(39.0, 6), fix(28.5, 9)))
    }

    @Test
    fun totalFromAnEarlierDayIsResetOnCreate() {
        prefs.edit().putFloat("total_distance_today", 5000f).putString("last_reset_date", "2020-01-01").commit()
        Robolectric.buildService(LocationService::class.java).create()
        assertEquals(0f, LocationService.liveDistance)
        assertEquals(0f, prefs.getFloat("total_distance_today", -1f))
        assertTrue(prefs.getString("last_reset_date", "") != "2020-01-01")
    }

    @Test
    fun withoutLocationPermissionTheServiceStopsItself() {
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A recent platform refuses the location-type foreground start without the permission.
        val refused = Robolectric.buildService(LocationService::class.java).create()
        shadowOf(refused.get()).setThrowInStartForeground(SecurityException("location permission missing"))
        assertTrue(shadowOf(refused.startCommand(0, 1).get()).isStoppedBySelf)
    }

    @Test
    fun notificationIsPostedAsForeground() {
        val service = start()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("location_channel", notification.channelId)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
    }
}
