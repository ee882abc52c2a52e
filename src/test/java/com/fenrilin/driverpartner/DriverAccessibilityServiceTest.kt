package com.fenrilin.driverpartner

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class DriverAccessibilityServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)
    private lateinit var service: DriverAccessibilityService

    @Before
    fun setUp() {
        LogViewer.clearLogs()
        prefs.edit().putBoolean("enabled", true).commit()
    }

    /** Sets the service up and connects it as the system would, then lets its polling loop run. */
    private fun connect(): DriverAccessibilityService {
        service = Robolectric.buildService(DriverAccessibilityService::class.java).create().get()
        DriverAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        idle(Duration.ofMillis(600))
        return service
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun node(text: String? = null, vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        text?.let { setText(it) }
        children.forEach { shadowOf(this).addChild(it) }
    }

    /** Sends a content-changed event whose source is a screen holding [card]. */
    private fun show(card: AccessibilityNodeInfo) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        shadowOf(event).setSourceNode(node(null, card))
        service.onAccessibilityEvent(event)
        idle(Duration.ofMillis(100))
    }

    private fun offer(vararg lines: String) = node(null, *lines.map { node(it) }.toTypedArray())

    private val fullOffer get() = offer("₹120", "+", "30", "5.2 Km · 12 min", "Salt Lake Sector 5", "Kolkata, West Bengal, India", "Park Street", "Accept")

    private fun text(id: Int) = service.floatingView!!.findViewById<TextView>(id).text.toString()

    @Test
    fun offerCardShowsFareKmAndRateAndLogsOneTrip() {
        connect()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        assertTrue(windows.views.contains(service.floatingView))
        show(fullOffer)
        assertEquals(View.VISIBLE, service.floatingView!!.visibility)
        assertEquals("₹150", text(R.id.txt_fare))
        assertEquals("5.2 km", text(R.id.txt_km))
        assertEquals("₹28.8/km", text(R.id.txt_rate))
        assertEquals(1, LogViewer.logs.size)
        assertTrue(LogViewer.logs[0].contains("Salt Lake Sector 5 Kolkata, West Bengal"))
        assertTrue(LogViewer.logs[0].contains("→ Park Street"))

        show(fullOffer)
        assertEquals(1, LogViewer.logs.size)
    }

    @Test
    fun cardsWithoutFareOrKmOrWhileDisabledAddNothing() {
        connect()
        show(offer("5.2 Km · 12 min", "₹", "Salt Lake", "Accept"))
        show(offer("₹120", "12 min", "Salt Lake", "Accept"))
        assertTrue(LogViewer.logs.isEmpty())

        prefs.edit().putBoolean("enabled", false).commit()
        idle(Duration.ofMillis(600))
        show(fullOffer)
        assertTrue(LogViewer.logs.isEmpty())
        assertEquals(View.GONE, service.floatingView!!.visibility)
    }

    @Test
    fun widgetResetsAndHidesASecondAfterTheLastCardUnlessAlwaysShown() {
        connect()
        show(fullOffer)
        idle(Duration.ofMillis(1500))
        assertEquals("₹--", text(R.id.txt_fare))
        assertEquals("-- km", text(R.id.txt_km))
        assertEquals("₹--/km", text(R.id.txt_rate))
        assertEquals(View.GONE, service.floatingView!!.visibility)

        prefs.edit().putBoolean("always_show_widget", true).commit()
        show(offer("₹90", "3.0 Km · 8 min", "Salt Lake Sector 5", "Kolkata, West Bengal", "Accept"))
        idle(Duration.ofMillis(1500))
        assertEquals("₹--", text(R.id.txt_fare))
        assertEquals(View.VISIBLE, service.floatingView!!.visibility)
    }

    @Test
    fun taskRemovedClearsEnabledAndStopsLocationService() {
        connect().onTaskRemoved(null)
        assertFalse(prefs.getBoolean("enabled", true))
        assertEquals(ComponentName(app, LocationService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun destroyStopsThePollingLoop() {
        connect().onDestroy()
        prefs.edit().putBoolean("always_show_widget", true).commit()
        idle(Duration.ofMillis(600))
        assertEquals(View.GONE, service.floatingView!!.visibility)
    }

    @Test
    fun logViewerKeepsNewestFirstAndAtMostFifty() {
        repeat(51) { LogViewer.addTripLog(app, "Pickup $it", "Drop", 100.0, 4.0, 25.0) }
        assertEquals(50, LogViewer.logs.size)
        assertTrue(LogViewer.logs.first().contains("Pickup 50"))
        assertTrue(LogViewer.logs.last().contains("Pickup 1 "))
    }

    @Test
    fun logAdapterShowsEachEntryWithCyclingStripColours() {
        val logs = (0 until 6).map { "Trip $it" }
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); adapter = LogAdapter(logs) }
        FrameLayout(app).addView(list, ViewGroup.LayoutParams(1080, 5000))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        val colours = listOf(0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9C27B0, 0xFF4CAF50, 0xFF2196F3).map { it.toInt() }
        logs.indices.forEach { i ->
            val holder = list.findViewHolderForAdapterPosition(i) as LogAdapter.LogViewHolder
            assertEquals("Trip $i", holder.txtLog.text.toString())
            assertEquals(colours[i], (holder.colorStrip.background as ColorDrawable).color)
        }
    }
}
