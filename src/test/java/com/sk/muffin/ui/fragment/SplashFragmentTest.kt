/*
 * Runs MainActivity's launch against the StubServers config and checks how the splash reacts to
 * it. Each test writes or breaks the config, launches as from the home screen, then waits on the
 * latest dialog, the splash container, the Flutter fragment or a process kill. A launch either
 * goes on to Flutter with the splash hidden or stops at a dialog; maintenance and a network
 * failure end in a kill, a forced update keeps its dialog, and a server error is retried.
 */
package com.sk.muffin.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.sk.muffin.MuffinApplication
import com.sk.muffin.R
import com.sk.muffin.awaitUntil
import com.sk.muffin.engine
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.sk.muffin.ui.activity.MainActivity
import io.flutter.embedding.android.FlutterFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class SplashFragmentTest {
    @Before
    fun setUp() {
        resetApp()
        // Kills are recorded per process, so one left from an earlier test would satisfy
        // assertKilled.
        ShadowProcess.clearKilledProcesses()
    }

    /**
     * requiredVersion 3.1.0 lets launch go on in the other tests, while 3.1.71 brings up the
     * update dialog.
     */
    private fun serveConfig(required: String = "3.1.0", maintenance: Boolean = false, url: String = "") {
        val file = File.createTempFile("config", ".json")
        file.writeText(
            """{"muffin":{"serverStatus":{"isMaintenance":$maintenance,"message":"점검 중","maintenanceUrl":"$url"},""" +
                """"web":{"homeUrl":"https://muffin.example/home"},"aos":{"requiredVersion":"$required"}}}"""
        )
        StubServers.setConfigFile(file.path)
    }

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun awaitDialog(): Dialog {
        awaitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Visible text, or null when the view is hidden; null also shows that a button is absent.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun splashGone(activity: MainActivity) = activity.findViewById<View>(R.id.splashContainer)!!.visibility == View.GONE

    private fun flutterShown(activity: MainActivity): Boolean {
        // The primary navigation fragment holds a single FlutterContainerFragment; Flutter counts
        // as shown once that container holds a FlutterFragment.
        val container = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single()
        return (container as FlutterContainerFragment).childFragmentManager.fragments.any { it is FlutterFragment }
    }

    private fun assertKilled(activity: MainActivity) {
        assertTrue(activity.isFinishing)
        awaitUntil { ShadowProcess.wasKilled(Process.myPid()) }
    }

    @Test
    fun maintenanceWithoutAUrlClosesTheApp() {
        serveConfig(maintenance = true)
        val activity = launch()
        val dialog = awaitDialog()
        assertEquals("점검 중", dialog.text(R.id.message))
        // The message comes from the config; with no maintenance URL the only way on is the
        // positive button, which kills the process.
        assertFalse(flutterShown(activity))
        assertNull(dialog.text(R.id.btnNegative))
        dialog.findViewById<View>(R.id.btnPositive)!!.performClick()
        assertFalse(dialog.isShowing)
        assertKilled(activity)
    }

    @Test
    fun maintenanceWithAUrlGoesOnToFlutter() {
        // With a maintenance URL no dialog appears and the launch continues.
        serveConfig(maintenance = true, url = "https://muffin.example/maintenance")
        val activity = launch()
        awaitUntil { splashGone(activity) }
        assertTrue(flutterShown(activity))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun requiredVersionAboveThisOneForcesAnUpdateThroughTheStore() {
        serveConfig(required = "3.1.71")
        val activity = launch()
        val dialog = awaitDialog()
        assertEquals(activity.getString(R.string.not_latest_require_version_title), dialog.text(R.id.message))
        dialog.findViewById<View>(R.id.btnPositive)!!.performClick()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The positive button opens the store page for com.sk.muffin by market URI.
        assertEquals("market://details?id=com.sk.muffin", store.dataString)
        // The update dialog stays: the app is not usable until updated.
        assertTrue(dialog.isShowing)
        assertFalse(splashGone(activity))
        assertFalse(flutterShown(activity))
    }

    @Test
    fun serverErrorRetriesUntilTheConfigComes() {
        // Every config request answers 500.
        StubServers.setConfigStatus(500)
        // The stub server logs each request it answers.
        val out = System.out
        val log = ByteArrayOutputStream()
        // Autoflush puts each log line in the buffer as it is printed; System.out is restored in
        // finally even if no dialog comes.
        System.setOut(PrintStream(log, true))
        val activity = launch()
        val dialog = try { awaitDialog() } finally { System.setOut(out) }
        // The first request and three retries.
        assertEquals(4, log.toString().lines().count { "[config] GET" in it })
        assertEquals(activity.getString(R.string.server_response_error_message_retry), dialog.text(R.id.message))
        assertEquals(activity.getString(R.string.cancel), dialog.text(R.id.btnNegative))

        // A retry that fails again asks again.
        dialog.findViewById<View>(R.id.btnPositive)!!.performClick()
        assertFalse(dialog.isShowing)
        // A new dialog instance, not the first one shown again.
        val again = awaitDialog()
        assertNotSame(dialog, again)

        // After setConfigStatus(0) the next retry gets the config and the splash goes without
        // closing the app.
        StubServers.setConfigStatus(0)
        again.findViewById<View>(R.id.btnPositive)!!.performClick()
        assertFalse(again.isShowing)
        awaitUntil { splashGone(activity) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun networkErrorOffersCancelThatClosesTheApp() {
        // With the server down the request fails at the network; start in finally keeps the server
        // up for later tests.
        StubServers.stop()
        try {
            val activity = launch()
            val dialog = awaitDialog()
            assertEquals(activity.getString(R.string.network_unstable), dialog.text(R.id.message))
            assertEquals(activity.getString(R.string.retry), dialog.text(R.id.btnPositive))
            dialog.findViewById<View>(R.id.btnNegative)!!.performClick()
            assertFalse(dialog.isShowing)
            assertKilled(activity)
        } finally {
            StubServers.start()
        }
    }

    @Test
    fun splashClosesOnceAuthIsValidatedAndTheWebHasLoaded() {
        val activity = launch()
        val repository = (activity.application as MuffinApplication).component.configRepository()
        // Timing starts when the config lands, seen as a non-null first element of the
        // repository's state pair.
        awaitUntil { repository.configStateFlow.value.first != null }
        val configAt = SystemClock.uptimeMillis()
        engine.dartExecutor.invokeHostMethod("com.sk.muffin.native/auth", "onAuthValidatedWhenAppLaunched", true)
        // Past the 2.5 s minimum: auth alone does not close it, the web must have loaded too.
        settle(2_700)
        assertFalse(splashGone(activity))
        engine.dartExecutor.invokeHostMethod("com.sk.muffin.native/network", "onWebLoadStopped", "https://muffin.example/home")
        awaitUntil { splashGone(activity) }
        // Before the 5 s time-out.
        assertTrue(SystemClock.uptimeMillis() - configAt < 5_000)
        assertTrue(engine.dartExecutor.hostCalls.any { it.method == "onSplashFinished" })
    }
}
