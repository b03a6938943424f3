/*
 * Drives EVMPClient's card calls under Robolectric against StubServers and checks the status code
 * each path returns. CardInField replaces IsoDep's exchange: it records each command as hex and
 * answers with the shared reply, or throws when the reply is null. readCard plays a whole offline
 * registration, from the reader launch through a tag tap to the result returning to the calling
 * screen, so tests vary only the card's reply. The shadow's companion fields are static and
 * outlive a test, so readCard sets reply before each tap.
 */
package com.fenlera.vezsdklib.keep

import android.app.Activity
import android.content.Intent
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.nfc.CardCrypto
import com.fenlera.vezsdklib.activity.EVMPHceActivity
import com.fenlera.vezsdklib.activity.EVMPTmoneyCardReadActivity
import com.sk.muffin.answer
import com.sk.muffin.awaitUntil
import com.sk.muffin.evmpClient
import com.sk.muffin.register
import com.sk.muffin.resetApp
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowIsoDep
import stubs.server.StubServers

/**
 * Installs CardInField for every IsoDep the SDK opens in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EVMPClientCardTest.CardInField::class])
class EVMPClientCardTest {
    /** The card held to the reader: answers every command with [reply], or fails when it is null. */
    @Implements(IsoDep::class)
    class CardInField : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray {
            // The command is kept as hex so tests can compare it with strings, and only the last
            // command is kept.
            command = CardCrypto.bytesToHex(data)
            return reply ?: throw IOException("card left the field")
        }

        companion object {
            /**
             * These fields live in the companion because the test sets them before the SDK creates
             * its own IsoDep object.
             */
            var reply: ByteArray? = null
            var command: String? = null
        }
    }

    // The card number is the FCI's bytes 8 to 15.
    private val fci = "6F12B010000000001010012345678901" + "00000000"

    @Before
    fun setUp() = resetApp()

    /** Has the server issue an offline card, then holds a card answering [reply] to the reader the SDK opens. */
    private fun EVMPClient.readCard(sdkId: String, reply: String?): EVMPCardRegisterResult {
        val host = shadowOf(activity)
        return answer { callback ->
            offlineCardRegister(sdkId, Intent(activity, EVMPTmoneyCardReadActivity::class.java), callback)
            var launched: IntentForResult? = null
            // The launch can come after offlineCardRegister returns, so the test polls, and also
            // captures the intent while the condition checks it.
            awaitUntil { host.nextStartedActivityForResult?.also { launched = it } != null }
            // The reader is built from the exact launched intent and taken through setup(), so it
            // is resumed and ready for a tag.
            val reader = Robolectric.buildActivity(EVMPTmoneyCardReadActivity::class.java, launched!!.intent).setup().get()
            // The reply is set before the tap so the reader's first exchange sees it; a null reply
            // makes that exchange throw.
            CardInField.reply = reply?.let(CardCrypto::hexToBytes)
            shadowOf(nfcAdapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0))
            // Returning the reader's code and intent to the calling screen finishes the flow and
            // lets answer return.
            host.receiveResult(launched!!.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        }
    }

    private fun EVMPClient.list(systemCode: String, sdkId: String) =
        answer<EVMPCardListResult> { getCardInfoList(systemCode, sdkId, it) }

    private fun EVMPClient.delete(card: String, cardDvs: Int, sdkId: String) =
        answer<EVMPResult> { memberCardDelete(card, cardDvs, sdkId, it) }

    @Test
    fun onlineAndOfflineCardsAreIssuedListedAndDeleted() {
        val client = evmpClient()
        val sdkId = client.register()
        // A null first argument issues an online card, reported with cardDvsCd 1, while offline
        // cards carry 2.
        val online = answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }
        assertEquals("0000", online.statusCode)
        assertEquals(1, online.cardDvsCd)
        // The system code filters the list: S gives online cards, A gives offline ones, and T
        // gives both with online first.
        assertEquals(listOf(online.cardNo), client.list("S", sdkId).cardList.map { it.cardNo })

        val offline = client.readCard(sdkId, fci + "9000")
        // The last command sent to the card must be exactly this selection.
        assertEquals("00A4040007D4100000030001", CardInField.command)
        assertEquals("0000", offline.statusCode)
        assertEquals(2, offline.cardDvsCd)
        // The number comes from the FCI: a reply of fci + "9000" yields the digits at hex
        // positions 16 to 31 of fci.
        assertEquals("1010012345678901", offline.cardNo)
        assertEquals(listOf(offline.cardNo), client.list("A", sdkId).cardList.map { it.cardNo })
        assertEquals(listOf(online.cardNo, offline.cardNo), client.list("T", sdkId).cardList.map { it.cardNo })
        client.memberCardTransaction(offline.cardNo, Intent(client.activity, EVMPHceActivity::class.java)) { }
        // The service receives fci without the reply's trailing 9000: 44 hex characters are read
        // and 40 are passed on.
        assertEquals(fci, shadowOf(client.activity).nextStartedService.getStringExtra("HCE-FCI"))

        assertEquals("0000", client.delete(offline.cardNo, 2, sdkId).statusCode)
        // A second delete of the same card gives C003, as does a transaction on a deleted card
        // below.
        assertEquals("C003", client.delete(offline.cardNo, 2, sdkId).statusCode)
        assertEquals("0000", client.delete(online.cardNo, 1, sdkId).statusCode)
        assertEquals("C003", client.delete(online.cardNo, 1, sdkId).statusCode)
        assertEquals("C003", answer<EVMPResult> { client.memberCardTransaction(online.cardNo, Intent(), it) }.statusCode)
        assertEquals(emptyList<String>(), client.list("T", sdkId).cardList.map { it.cardNo })
    }

    @Test
    fun cardRequestsNeedARegisteredMatchingSdk() {
        val client = evmpClient()
        val intent = Intent(client.activity, EVMPTmoneyCardReadActivity::class.java)
        // Before any SDK is registered, every card call returns 7002, whatever sdkId it names.
        assertEquals("7002", client.list("S", "SDK-1").statusCode)
        assertEquals("7002", answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, "SDK-1", it) }.statusCode)
        assertEquals("7002", answer<EVMPCardRegisterResult> { client.offlineCardRegister("SDK-1", intent, it) }.statusCode)
        assertEquals("7002", client.delete("1010012345678901", 2, "SDK-1").statusCode)

        val sdkId = client.register()
        // Once one SDK is registered, naming a different sdkId gives S998.
        assertEquals("S998", client.list("S", "SDK-1").statusCode)
        assertEquals("S998", answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, "SDK-1", it) }.statusCode)
        assertEquals("S998", answer<EVMPCardRegisterResult> { client.offlineCardRegister("SDK-1", intent, it) }.statusCode)
        assertEquals("S998", client.delete("1010012345678901", 1, "SDK-1").statusCode)
        // Bad input gets E001: an unknown system code here, and a null reader intent next.
        assertEquals("E001", client.list("X", sdkId).statusCode)
        assertEquals("E001", answer<EVMPCardRegisterResult> { client.offlineCardRegister(sdkId, null, it) }.statusCode)
        // With NFC switched off, offline registration returns 2001.
        shadowOf(client.nfcAdapter).setEnabled(false)
        assertEquals("2001", answer<EVMPCardRegisterResult> { client.offlineCardRegister(sdkId, intent, it) }.statusCode)
    }

    @Test
    fun cardsAreReadOnceAndIssuedUpToTen() {
        val client = evmpClient()
        val sdkId = client.register()
        // An error reply from the card gives C995, and a card lost mid-exchange (a null reply)
        // gives C998.
        assertEquals("C995", client.readCard(sdkId, "6A82").statusCode)
        assertEquals("C998", client.readCard(sdkId, null).statusCode)
        assertEquals("0000", client.readCard(sdkId, fci + "9000").statusCode)
        // Reading the same card a second time gives C999 and adds no second entry.
        val again = client.readCard(sdkId, fci + "9000")
        assertEquals("C999", again.statusCode)
        assertEquals(listOf("1010012345678901"), client.list("A", sdkId).cardList.map { it.cardNo })

        // Nine online cards plus the one offline card make ten, and the next card of either kind
        // gets C004.
        repeat(9) { assertEquals("0000", answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }.statusCode) }
        assertEquals("C004", answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }.statusCode)
        // An empty intent still gets C004, so the limit is checked before any reader is launched.
        assertEquals("C004", answer<EVMPCardRegisterResult> { client.offlineCardRegister(sdkId, Intent(), it) }.statusCode)
    }

    @Test
    fun repliesOfUnknownLengthAreRead() {
        val client = evmpClient()
        val sdkId = client.register()
        // StubServers now answer without a declared body length, and the calls must still read the
        // whole reply.
        StubServers.setChunked(true)
        val online = answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }
        assertEquals("0000", online.statusCode)
        assertEquals("0000", client.delete(online.cardNo, 1, sdkId).statusCode)
        assertEquals("0000", answer<EVMPResult> { client.resetSdk("SP01", "device01", it) }.statusCode)
    }

    @Test
    fun aCardReadEndingAfterTheScreenWasRecreatedIsDropped() {
        val first = evmpClient()
        val intent = Intent(first.activity, EVMPTmoneyCardReadActivity::class.java)
        // This callback must never fire, because the result below goes to the recreated screen's
        // client instead.
        first.offlineCardRegister(first.register(), intent) { fail("answered for a destroyed screen") }
        var launched: IntentForResult? = null
        awaitUntil { shadowOf(first.activity).nextStartedActivityForResult?.also { launched = it } != null }

        // The pending request is saved with the screen; the recreated screen's new client gets the reader's result.
        val state = Bundle().also(first.activity.activityResultRegistry::onSaveInstanceState)
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).create()
        screen.get().activityResultRegistry.onRestoreInstanceState(state)
        // The client is constructed between create and start because result launchers must be
        // registered before the screen starts, and the restored registry lets it claim the pending
        // request.
        EVMPClient(screen.get())
        screen.start().resume()
        val read = Intent().putExtra("Card-Number", "1010012345678901").putExtra("Card-FCI", fci)
        // dispatchResult returns true only when a registered callback took the result, which shows
        // the new client owns the request.
        assertTrue(screen.get().activityResultRegistry.dispatchResult(launched!!.requestCode, Activity.RESULT_OK, read))
    }

    @Test
    fun cardsFailWithABadKeyOrABadServer() {
        val client = evmpClient()
        // With this key, every call that needs encryption returns E999, a card read included.
        val sdkId = client.register("short-key")
        val enroll = { answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }.statusCode }
        val codes = { listOf(enroll(), client.list("S", sdkId).statusCode, client.delete("1010012345678901", 1, sdkId).statusCode) }
        assertEquals(listOf("E999", "E999", "E999"), codes())
        assertEquals("E999", client.readCard(sdkId, fci + "9000").statusCode)

        // Syncing with the default key makes encryption work again, so the failures below come
        // from the server replies alone.
        answer<EVMPCardReRegisterResult> { client.syncSdk("SP01", "device01", StubServers.DEFAULT_KEY, sdkId, it) }
        val offline = { answer<EVMPCardRegisterResult> { client.offlineCardRegister(sdkId, Intent(), it) }.statusCode }
        // A 500 reply gives 4009 on all four calls, and a 200 reply lacking the expected fields
        // gives E997.
        StubServers.setCardReply(500, "{}")
        assertEquals(listOf("4009", "4009", "4009", "4009"), codes() + offline())
        StubServers.setCardReply(200, """{"result":{"code":"0000","message":"ok"}}""")
        assertEquals(listOf("E997", "E997", "E997", "E997"), codes() + offline())
    }
}
