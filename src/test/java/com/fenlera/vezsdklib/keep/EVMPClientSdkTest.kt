/*
 * Tests EVMPClient's SDK lifecycle calls against StubServers: registration, sync, re-enrollment
 * and reset, along with the SDK id the client keeps in the evmp-pref preferences. sync and
 * reEnroll fill in a fixed service, device and default key, so each test varies only the sdkId or
 * the key. sdkReply and setCardReply let a test script the server's answer and check how each
 * state, version and failure maps to a status code.
 */
package com.fenlera.vezsdklib.keep

import com.sk.muffin.answer
import com.sk.muffin.evmpClient
import com.sk.muffin.register
import com.sk.muffin.resetApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class EVMPClientSdkTest {
    private val key = StubServers.DEFAULT_KEY
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("evmp-pref", 0)

    @Before
    fun setUp() = resetApp()

    private fun EVMPClient.sync(sdkId: String?, encKey: String? = key) =
        answer<EVMPCardReRegisterResult> { syncSdk("SP01", "device01", encKey, sdkId, it) }

    private fun EVMPClient.reEnroll(sdkId: String?, encKey: String? = key) =
        answer<EVMPCardReRegisterResult> { memberCardReEnrollment(null, "SP01", "device01", sdkId, encKey, it) }

    private fun EVMPClient.reset() = answer<EVMPResult> { resetSdk("SP01", "device01", it) }

    @Test
    fun registerSyncReEnrollAndResetKeepTheSdkIdAndDecryptTheCards() {
        val client = evmpClient()
        val sdkId = client.register()
        // Registration saves the new id under EVMPSdkId.
        assertEquals(sdkId, prefs.getString("EVMPSdkId", ""))
        val card = answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }.cardNo

        val synced = client.sync(sdkId)
        assertEquals("0000", synced.statusCode)
        assertEquals(sdkId, synced.sdkId)
        assertEquals(listOf(card), synced.cardList.map { it.cardNo })

        // A reinstalled app, with nothing saved, takes the SDK and its cards back.
        prefs.edit().clear().commit()
        // commit() above writes synchronously, so this new client starts from empty preferences
        // and still recovers the card and saves the id again.
        val reEnrolled = evmpClient().reEnroll(sdkId)
        assertEquals("0000", reEnrolled.statusCode)
        assertEquals(listOf(card), reEnrolled.cardList.map { it.cardNo })
        assertEquals(sdkId, prefs.getString("EVMPSdkId", ""))

        assertEquals("0000", client.reset().statusCode)
        // Reset keeps both keys but empties them; the null default would show through if a key
        // were removed instead.
        assertEquals("", prefs.getString("EVMPSdkId", null))
        assertEquals("", prefs.getString("CardList", null))
    }

    @Test
    fun requestsAreCheckedBeforeTheyAreSent() {
        val client = evmpClient()
        // These checks run before any request: an empty last argument and a null device are both
        // rejected with E001.
        assertEquals("E001", answer<EVMPRegisterResult> { client.registerSdk(null, "SP01", "device01", key, "", it) }.statusCode)
        assertEquals("E001", answer<EVMPResult> { client.resetSdk("SP01", null, it) }.statusCode)
        val sdkId = client.register()
        // With an SDK already registered, a second registration returns S999.
        assertEquals("S999", answer<EVMPRegisterResult> { client.registerSdk(null, "SP01", "device01", key, "SP01T2", it) }.statusCode)
        assertEquals("E001", client.sync(sdkId, encKey = null).statusCode)
        assertEquals("E001", client.reEnroll(null).statusCode)
        // An sdkId other than the registered one gives S998 for both calls.
        assertEquals("S998", client.sync("SDK-other").statusCode)
        assertEquals("S998", client.reEnroll("SDK-other").statusCode)

        // Cards the caller's key cannot decrypt
        answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }
        assertEquals("E999", client.sync(sdkId, encKey = "short-key").statusCode)

        // Once reset, the server no longer knows the SDK and nothing is saved to match against.
        client.reset()
        assertEquals("S998", client.sync(sdkId).statusCode)
        // Re-enrollment then finds no SDK at all and returns 7002, and a second reset still
        // succeeds.
        assertEquals("7002", client.reEnroll(sdkId).statusCode)
        assertEquals("0000", client.reset().statusCode)
    }

    /**
     * Builds a successful server reply for SDK-1 at version 1.0.6, with the given state and
     * required version.
     */
    private fun sdkReply(state: String, requiredVersion: String) = """{"result":{"code":"0000","message":"ok"},
        "sdkInfo":{"sdkId":"SDK-1","sdkVersion":"1.0.6","requiredUpdateVersion":"$requiredVersion","sdkState":"$state",
        "updateDatetime":"20260101000000","updateYn":"N"},"cardListCnt":0,"cardList":[]}"""

    @Test
    fun serverFailuresAreReportedWithTheirCodes() {
        val client = evmpClient()
        val addSdk = { answer<EVMPRegisterResult> { client.registerSdk(null, "SP01", "device01", key, "SP01T1", it) } }
        // A terminated SDK is forgotten; one in another state stays saved.
        StubServers.setCardReply(200, sdkReply("T", "1.0.0"))
        // State T gives S995 and clears the saved id to an empty string.
        assertEquals("S995", addSdk().statusCode)
        assertEquals("", prefs.getString("EVMPSdkId", null))
        StubServers.setCardReply(200, sdkReply("A", "1.0.7"))
        // Required versions 1.0.7 here and 2 below are both above 1.0.6, and both give S996.
        assertEquals("S996", addSdk().statusCode)
        StubServers.setCardReply(200, sdkReply("S", "1.0.0"))
        // State S also gives S995, but unlike T it leaves SDK-1 saved.
        assertEquals("S995", client.sync("SDK-1").statusCode)
        assertEquals("SDK-1", prefs.getString("EVMPSdkId", null))
        StubServers.setCardReply(200, sdkReply("A", "2"))
        assertEquals("S996", client.reEnroll("SDK-1").statusCode)

        StubServers.setCardReply(200, """{"result":{"code":"0000","message":"ok"}}""")
        // A success code without sdkInfo gives E997, while a 500 reply or an empty body gives
        // 4009.
        assertEquals("E997", client.sync("SDK-1").statusCode)
        StubServers.setCardReply(500, "{}")
        assertEquals("4009", client.sync("SDK-1").statusCode)
        StubServers.setCardReply(200, "")
        assertEquals("4009", client.reset().statusCode)
        // Clearing the scripted reply and stopping the servers makes the call fail to connect,
        // which returns 1011 and keeps the saved id.
        StubServers.setCardReply(0, null)
        StubServers.stop()
        try {
            assertEquals("1011", client.reset().statusCode)
            assertEquals("SDK-1", prefs.getString("EVMPSdkId", null))
        } finally {
            // The servers are restarted in finally, so later tests find them running even if an
            // assertion above fails.
            StubServers.start()
        }
    }
}
