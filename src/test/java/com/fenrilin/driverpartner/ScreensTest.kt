package com.fenrilin.driverpartner

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** SettingsActivity and UpdateActivity as they start. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    @Test
    fun alwaysShowWidgetSwitchSavesThePreference() {
        ActivityScenario.launch(SettingsActivity::class.java)
        compose.onNodeWithText("1.0").assertExists()
        compose.onNode(isToggleable()).performClick()
        assertTrue(prefs.getBoolean("always_show_widget", false))
        compose.onNode(isToggleable()).performClick()
        assertFalse(prefs.getBoolean("always_show_widget", true))
    }

    @Test
    fun shareRowStartsChooserWithContentStream() {
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Share app").performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content", stream.scheme)
            val copied = app.contentResolver.openInputStream(stream)!!.readBytes()
            assertTrue(File(app.applicationInfo.sourceDir).readBytes().contentEquals(copied))
        }
    }

    @Test
    fun backArrowFinishesSettings() {
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { activity ->
            compose.onNodeWithContentDescription("Back").performClick()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun updateScreenOpensTheDownloadUrl() {
        val intent = Intent(app, UpdateActivity::class.java).putExtra("update_url", "https://example.test/app.apk")
        ActivityScenario.launch<UpdateActivity>(intent).onActivity { activity ->
            compose.onNodeWithText("Update required").assertExists()
            compose.onNodeWithText("A new version is available", substring = true).assertExists()
            compose.onNodeWithText("Download now").performClick()
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://example.test/app.apk", view.dataString)
        }
    }

    @Test
    fun updateScreenOpensWithoutUrl() {
        ActivityScenario.launch(UpdateActivity::class.java)
        compose.onNodeWithText("Download now").assertExists()
    }
}
