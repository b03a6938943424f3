/*
 * Drives the evmp channel the way Dart would, against an app started from the launcher with NFC
 * hardware present and the stub servers running. Setup waits until the app has cached its engine,
 * since every call goes through that engine's executor. call returns the raw reply value, and card
 * parses the JSON string the card methods answer with. NFC calls return booleans, while card calls
 * report the SDK's status code with the sdk id.
 */
package com.sk.muffin.flutter

import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import com.sk.muffin.awaitUntil
import com.sk.muffin.enableNfc
import com.sk.muffin.engine
import com.sk.muffin.resetApp
import com.sk.muffin.ui.activity.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class EvmpChannelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetApp()
        enableNfc()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sk.muffin")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The engine may appear only after the looper runs, so setup waits until the cache holds
        // it.
        awaitUntil { FlutterEngineCache.getInstance().get(Flutters.DEFAULT_ENGINE_CACHE_NAME) != null }
    }

    /** What the Flutter side gets back for [method]. */
    private fun call(method: String, arguments: Any? = null): Any? {
        val reply = engine.dartExecutor.invokeHostMethod("com.sk.muffin.native/evmp", method, arguments)
        awaitUntil { reply.isAnswered }
        return reply.value
    }

    private fun card(method: String, arguments: Any? = null) = JSONObject(call(method, arguments) as String)

    @Test
    fun nfcCallsReportTheAdapterAndOpenItsSettings() {
        assertEquals(true, call("isNfcAvailable"))
        // The adapter exists but starts switched off, so the availability check is true and the
        // enabled check is false.
        assertEquals(false, call("isNfcEnabled"))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals(true, call("isNfcEnabled"))
        // gotoNfcSetting returns true after it has started the NFC settings screen.
        assertEquals(true, call("gotoNfcSetting"))
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun cardCallsRunThroughTheSdk() {
        // With the servers stopped, initCardState gives 1011; restarting them in finally keeps the
        // rest of the test working even if the assertion fails.
        StubServers.stop()
        try {
            assertEquals("1011", card("initCardState").getString("statusCode"))
        } finally {
            StubServers.start()
        }
        // With the servers up and no argument, initCardState registers an SDK and returns its id.
        val registered = card("initCardState")
        assertEquals("0000", registered.getString("statusCode"))
        val sdkId = registered.getString("sdkId")

        // The placeholder encryption key is too short to decrypt the issued card.
        val issued = card("registerCard")
        assertEquals("E999", issued.getString("statusCode"))
        assertEquals(sdkId, issued.getString("sdkId"))
        // Using the card gives 2001 while NFC is off, and C003 once it is on, since this SDK does
        // not hold that card.
        assertEquals("2001", card("useCard", "1010012345678901").getString("statusCode"))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals("C003", card("useCard", "1010012345678901").getString("statusCode"))
        // Passing this SDK's own id back to initCardState gives E999, the same code the card issue
        // gave.
        assertEquals("E999", card("initCardState", sdkId).getString("statusCode"))

        // Another server id resets this SDK and takes that one up, which the card server does not know.
        assertEquals("7002", card("initCardState", "SDK-other").getString("statusCode"))
    }
}
