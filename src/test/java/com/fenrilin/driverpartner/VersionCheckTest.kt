/*
 * Tests the switch-on flow of MainActivity and LicenseVerifier.checkVersion under Robolectric,
 * against a local HTTP server that runs stubs/ApiServer.java as a child Java process, started once
 * for the whole class. Each test rewrites the properties file that the server reads on every
 * /version request, so the reply changes without a restart. setUp points the app at the server and
 * prepares location permission and ANDROID_ID. switchOn then drives the Compose screen. Each test
 * checks the toggle, the "app_data" preferences, the started service or activity, or the
 * devices.txt file that the server writes beside the settings file.
 */
package com.fenrilin.driverpartner

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Switch-on through LicenseVerifier against the stand-in server in stubs/. */
@RunWith(AndroidJUnit4::class)
class VersionCheckTest {

    companion object {
        /**
         * The server writes devices.txt into this directory next to api.properties, which is how
         * the first test reads the registration.
         */
        private val dir: Path = Files.createTempDirectory("api")
        private val settings: Path = dir.resolve("api.properties")
        private lateinit var server: Process
        private lateinit var url: String

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // Binds port 0 to get a free port number, closes the socket, and passes the number to
            // the child process.
            val port = ServerSocket(0).use { it.localPort }
            // The settings file must exist before the first request. With no keys in it, /version
            // answers "{}" with status 200.
            Files.writeString(settings, "")
            // Reuses the java executable of the running JVM. get() throws if the platform does not
            // report it.
            val java = ProcessHandle.current().info().command().get()
            // Merges stderr into stdout, so a startup failure appears in the first line read
            // below.
            server = ProcessBuilder(java, "stubs/ApiServer.java", "$port", "$settings").redirectErrorStream(true).start()
            // Blocks until the server prints its first line, which it does only after
            // server.start(). If the process exits early, readLine gives null and this line
            // throws.
            check(server.inputStream.bufferedReader().readLine().startsWith("listening")) { "stand-in did not start" }
            url = "http://127.0.0.1:$port"
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.destroy()
        }
    }

    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The last test replaces this URL to aim check() at another server, and it is reset here
        // before every test.
        System.setProperty("driverpartner.api.url", url)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The first test expects this value back as device_name in devices.txt.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev42")
    }

    private fun serve(text: String) = Files.writeString(settings, text)

    private fun waitFor(condition: () -> Boolean) {
        // For example, starting at 1000 ms, polling stops at 11000 ms, after about 500 rounds of
        // 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs callbacks posted to the paused main looper, so results handed to the UI thread
            // take effect while polling.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The condition is evaluated once more here, so a timeout fails with this message.
        assertTrue("condition not reached", condition())
        compose.waitForIdle()
    }

    /** Types a name and flips the switch on, then waits for the verification to end. */
    private fun switchOn(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The name is typed in lowercase, and the first test expects it saved as "RAHIM".
        compose.onNode(hasSetTextAction()).performTextInput("rahim")
        compose.onNode(isToggleable()).performClick()
        // Waits for the "Verifying…" text to be absent. If it never appeared, this returns at
        // once.
        waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("Verifying…")).fetchSemanticsNodes().isEmpty() }
        return scenario
    }

    @Test
    fun upToDateWithoutTrackerEnablesStartsServiceAndRegisters() {
        // An empty tracker value is expected to take the path that switches the toggle on.
        serve("latestVersion=1\nforceUpdate=false\nurl=\ntracker=\n")
        switchOn()
        compose.onNode(isToggleable()).assertIsOn()
        assertTrue(prefs.getBoolean("enabled", false))
        assertEquals("RAHIM", prefs.getString("saved_name", null))
        // nextStartedService consumes the first recorded service start.
        assertEquals(ComponentName(app, LocationService::class.java), shadowOf(app).nextStartedService.component)
        val devices = dir.resolve("devices.txt")
        // Registration reaches the server asynchronously, so the test polls the file it appends
        // to.
        waitFor { Files.exists(devices) && Files.readString(devices).contains("username=RAHIM device_name=dev42") }
    }

    @Test
    fun newerVersionStartsUpdateAndForcedUpdateFinishes() {
        serve("latestVersion=2\nforceUpdate=true\nurl=https://example.test/app.apk\n")
        switchOn().onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(ComponentName(app, UpdateActivity::class.java), started.component)
            assertEquals("https://example.test/app.apk", started.getStringExtra("update_url"))
            // forceUpdate=true is expected to close MainActivity after it opens UpdateActivity.
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun trackerNotRunTodayShowsDailyCheckAndStaysOff() {
        // forceUpdate and url are left out, so the reply carries only latestVersion and tracker.
        serve("latestVersion=1\ntracker=com.fleet.tracker\n")
        switchOn()
        compose.onNodeWithText("Daily app check").assertExists()
        compose.onNode(isToggleable()).assertIsOff()
        assertFalse(prefs.getBoolean("enabled", false))
        assertEquals("com.fleet.tracker", prefs.getString("tracker_package", null))
    }

    @Test
    fun serverErrorShowsSnackbarAndStaysOff() {
        Files.deleteIfExists(settings) // the stand-in answers HTTP 500 without its settings
        try {
            switchOn()
            compose.onNodeWithText("Server error: HTTP 500").assertExists()
            compose.onNode(isToggleable()).assertIsOff()
        } finally {
            // Restores a readable, empty settings file even if the assertions fail, so later tests
            // do not get HTTP 500.
            serve("")
        }
    }

    /**
     * Stores the first callback received as a short tag and releases the latch on any of the three
     * outcomes.
     */
    private class Recorder : LicenseVerifier.VersionCallback {
        val done = CountDownLatch(1)
        var result = ""
        override fun onUpToDate(tracker: String) { result = "upToDate:$tracker"; done.countDown() }
        override fun onUpdateRequired(latestVersion: Int, forceUpdate: Boolean, url: String, tracker: String) { result = "update"; done.countDown() }
        override fun onError(error: String) { result = "error"; done.countDown() }
    }

    /**
     * Blocks the test thread for up to 10 seconds and fails if no callback arrives.
     */
    private fun check(): String = Recorder().also {
        LicenseVerifier().checkVersion(app, it)
        assertTrue(it.done.await(10, TimeUnit.SECONDS))
    }.result

    @Test
    fun replyWithoutVersionIsUpToDateAndMalformedJsonIsAnError() {
        // With no latestVersion key, the reply is {"tracker": "com.fleet.tracker"}, and this is
        // expected to count as up to date.
        serve("tracker=com.fleet.tracker\n")
        assertEquals("upToDate:com.fleet.tracker", check())

        // A second server answers 200 with truncated JSON, so the expected error comes from
        // parsing the body and not from the status code.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/version") { exchange ->
            val body = "{\"latestVersion\": ".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        broken.start()
        try {
            System.setProperty("driverpartner.api.url", "http://127.0.0.1:${broken.address.port}")
            assertEquals("error", check())
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            broken.stop(0)
        }
    }
}
