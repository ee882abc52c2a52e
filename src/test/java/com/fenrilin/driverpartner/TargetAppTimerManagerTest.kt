package com.fenrilin.driverpartner

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class TargetAppTimerManagerTest {

    private val tracker = "com.fleet.tracker"
    private lateinit var service: DriverAccessibilityService
    private val main = Robolectric.buildActivity(MainActivity::class.java).get()

    @Before
    fun setUp() {
        service = Robolectric.buildService(DriverAccessibilityService::class.java).create().get()
        DriverAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        service.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString("tracker_package", tracker).commit()
        DriverAccessibilityService.currentPackageName = null
    }

    private fun installTracker() {
        val pm = shadowOf(service.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = tracker })
        val main = ComponentName(tracker, "$tracker.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun bubble(): TextView {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        return windows.views.last().findViewById(R.id.txt_timer)
    }

    /** Launches as the daily check dialog does while the accessibility service is connected. */
    private fun launch() = DriverAccessibilityService.timerManager!!.launchAndTrackApp(TrackingToastCallback(main))

    @Test
    fun launchStartsTrackerAndBubbleCountsDownToSuccess() {
        installTracker()
        launch()
        DriverAccessibilityService.currentPackageName = tracker
        assertEquals(tracker, shadowOf(service).nextStartedActivity.`package`)
        idle(1)
        val bubble = bubble()
        assertEquals("Wait: 59 s", bubble.text.toString())
        idle(10)
        assertEquals("Wait: 49 s", bubble.text.toString())
        assertTrue(!main.isTrackedToday(service))

        idle(52)
        assertTrue(main.isTrackedToday(service))
        assertEquals("Success", bubble.text.toString())
        idle(3)
        assertEquals(ComponentName(service, MainActivity::class.java), shadowOf(service).nextStartedActivity.component)
        assertEquals("Tracking done for today", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun beingInAnotherAppAfterFifteenSecondsFails() {
        installTracker()
        launch()
        DriverAccessibilityService.currentPackageName = tracker
        idle(10)
        val bubble = bubble()
        DriverAccessibilityService.currentPackageName = "com.other.app"
        idle(8)
        assertEquals("Failed", bubble.text.toString())
        idle(3)
        assertTrue(ShadowToast.showedToast("Tracking failed"))
        assertEquals("Tracking failed: You left the tracker app", ShadowToast.getTextOfLatestToast())
        assertTrue(!main.isTrackedToday(service))
    }

    @Test
    fun blankTrackerCancelsAtOnce() {
        service.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString("tracker_package", "").commit()
        launch()
        assertEquals("Tracking failed: No tracker app assigned", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(service).nextStartedActivity)
    }

    @Test
    fun missingTrackerOffersDownloadAndCancels() {
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("App not installed", shadowOf(dialog).title.toString())
        // The service's dialog needs an overlay window of its own: it has no activity token.
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, dialog.window!!.attributes.type)
        assertEquals("Tracking failed: App not installed", ShadowToast.getTextOfLatestToast())
    }
}
