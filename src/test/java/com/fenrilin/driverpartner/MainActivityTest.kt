package com.fenrilin.driverpartner

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        LogViewer.clearLogs()
        LocationService.resetDistance(app)
    }

    @Test
    fun mainScreenShowsSavedNameAndDeviceId() {
        prefs.edit().putString("saved_name", "RAHIM").commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("DEVICE").assertExists()
        compose.onNodeWithText("a1b2c3d4").assertExists()
        compose.onNodeWithText("RAHIM").assertExists()
        compose.onNodeWithText("Service OFF").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("Today's distance").assertExists()
    }

    @Test
    fun saveNameStoresTypedNameAndRefusesBlank() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Save name").performClick()
        assertNull(prefs.getString("saved_name", null))
        compose.onNode(hasSetTextAction()).assertIsFocused()

        compose.onNode(hasSetTextAction()).performTextInput("karim")
        compose.onNodeWithText("Save name").performClick()
        assertEquals("KARIM", prefs.getString("saved_name", null))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("KARIM\na1b2c3d4", clip.getItemAt(0).text)
    }

    @Test
    fun switchingOnWithBlankNameStaysOff() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(isToggleable()).performClick()
        compose.onNode(isToggleable()).assertIsOff()
        compose.onNodeWithText("Verifying…").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).assertIsFocused()
        assertFalse(prefs.getBoolean("enabled", false))
    }

    @Test
    fun drawerListsTripLogsAndClearEmptiesIt() {
        LogViewer.addTripLog(app, "Salt Lake", "Park Street", 150.0, 5.2, 28.8)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Order logs").performClick()
        compose.onNodeWithText("Salt Lake", substring = true).assertExists()
        compose.onNodeWithText("Clear logs").performClick()
        assertTrue(LogViewer.logs.isEmpty())
        compose.onNodeWithText("Salt Lake", substring = true).assertDoesNotExist()
    }

    @Test
    fun choosingBengaliSavesItAndRecreatesInBengali() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Language / ভাষা: English").performScrollTo().performClick()
        compose.onNodeWithText("বাংলা").performClick()
        assertEquals("Bengali", LocaleHelper.getSelectedLanguage(app))
        compose.onNodeWithText("আজকের দূরত্ব").assertExists()
        compose.onNodeWithText("Language / ভাষা: বাংলা").assertExists()
    }

    @Test
    fun todaysDistanceShowsKmAndResetConfirmZeroesIt() {
        LocationService.liveDistance = 12345f
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("12.3 km").assertExists()
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.onAllNodesWithText("Reset").filterToOne(hasClickAction()).performClick()
        assertEquals(0f, LocationService.liveDistance)
        assertEquals(0f, prefs.getFloat("total_distance_today", -1f))
        compose.onNodeWithText("0.0 km").assertExists()
    }
}
