/*
 * Drives memberCardTransaction end to end. The client launches the card screen for a result behind
 * an instant key stored in the evmp-pref preferences, and starts the HCE service with the card's
 * FCI. The screen finishes once a reader's SELECT is answered. The result code the host receives
 * becomes the callback's status: 0000 after a selection, or C994 when the screen goes away first.
 * The second test walks the preconditions checked before any screen opens.
 */
package com.fenlera.vezsdklib.keep

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import app.nfc.CardCrypto
import com.fenlera.vezsdklib.activity.EVMPHceActivity
import com.fenlera.vezsdklib.activity.EVMPTevHCEService
import com.sk.muffin.answer
import com.sk.muffin.evmpClient
import com.sk.muffin.register
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation

@RunWith(RobolectricTestRunner::class)
class EVMPClientTransactionTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun aCardIsEmulatedBehindAnInstantKeyUntilTheReaderSelectsIt() {
        val client = evmpClient()
        val sdkId = client.register()
        // The enrolled card number comes from the stub server and is reused by both transactions
        // below.
        val card = answer<EVMPCardRegisterResult> { client.memberCardEnrollment(null, sdkId, it) }.cardNo
        val host = shadowOf(client.activity)
        val prefs = client.activity.getSharedPreferences("evmp-pref", 0)

        // Everything that drives the screen and the service runs inside the call block, because
        // answer returns only after the host has received the screen's result.
        val used = answer<EVMPResult> { callback ->
            client.memberCardTransaction(card, Intent(client.activity, EVMPHceActivity::class.java), callback)
            val launched = host.nextStartedActivityForResult
            // The key in the launch intent must equal the one just stored in the preferences, read
            // with 0 as its default.
            assertEquals(prefs.getInt("InstantKey", 0), launched.intent.getIntExtra("instantKey", -1))
            val start = host.nextStartedService
            val fci = start.getStringExtra("HCE-FCI")!!
            // The FCI the service will return ends with C708 followed by the card number.
            assertTrue(fci.endsWith("C708$card"))

            val screen = Robolectric.buildActivity(EVMPHceActivity::class.java, launched.intent).setup().get()
            assertFalse(screen.isFinishing)
            // While the screen is up, the HCE service is the preferred card-emulation service and
            // the screen holds NFC foreground dispatch.
            assertEquals(ComponentName(client.activity, EVMPTevHCEService::class.java), ShadowCardEmulation.getPreferredService())
            assertSame(screen, shadowOf(client.nfcAdapter).enabledActivity)
            val service = Robolectric.buildService(EVMPTevHCEService::class.java, start).create().startCommand(0, 1).get()
            // A command the service does not match gets 6A83 alone, with no FCI.
            assertEquals("6A83", CardCrypto.bytesToHex(service.processCommandApdu(CardCrypto.hexToBytes("00A4040007D4100000140001"), null)))
            // The matching SELECT gets back the whole FCI from the start intent, followed by 9000.
            assertEquals(fci + "9000", CardCrypto.bytesToHex(service.processCommandApdu(CardCrypto.hexToBytes("00A4040007D410000003000100"), null)))
            // The screen finishes only after clock time passes, so the looper is run for a second
            // before the check.
            settle(1_000)
            assertTrue(screen.isFinishing)
            // Robolectric does not hand the child screen's result to the host by itself, so the
            // result code is delivered by hand.
            host.receiveResult(launched.intent, shadowOf(screen).resultCode, null)
        }
        assertEquals("0000", used.statusCode)
        // Completing the transaction stops the HCE service that the client started.
        assertEquals(EVMPTevHCEService::class.java.name, host.nextStoppedService.component!!.className)
        // Started without the card's FCI, or restarted without an intent, the service answers a SELECT with 9000 alone.
        val bare = Robolectric.buildService(EVMPTevHCEService::class.java, Intent()).create().startCommand(0, 2).get()
        bare.onStartCommand(null, 0, 3)
        assertEquals("9000", CardCrypto.bytesToHex(bare.processCommandApdu(CardCrypto.hexToBytes("00A4040007D4100000030001"), null)))

        // The user leaves the screen before any reader selects the card.
        val cancelled = answer<EVMPResult> { callback ->
            client.memberCardTransaction(card, Intent(client.activity, EVMPHceActivity::class.java), callback)
            val launched = host.nextStartedActivityForResult
            val screen = Robolectric.buildActivity(EVMPHceActivity::class.java, launched.intent).setup().pause().stop()
            assertTrue(screen.get().isFinishing)
            host.receiveResult(launched.intent, shadowOf(screen.get()).resultCode, null)
        }
        // Pausing and stopping the screen before any selection finishes it, and its result code
        // turns into C994.
        assertEquals("C994", cancelled.statusCode)
    }

    @Test
    fun aCardIsUsedOnlyWithNfcOnARegisteredSdkThatHoldsIt() {
        val client = evmpClient()
        val intent = Intent(client.activity, EVMPHceActivity::class.java)
        // The checks come in a fixed order. With no registered SDK the call gives 7002. After
        // registration, a null intent gives E001, and a card this SDK does not hold gives C003.
        // With the adapter off, 2001 comes first even for the same card.
        assertEquals("7002", answer<EVMPResult> { client.memberCardTransaction("1010012345678901", intent, it) }.statusCode)
        client.register()
        assertEquals("E001", answer<EVMPResult> { client.memberCardTransaction("1010012345678901", null, it) }.statusCode)
        assertEquals("C003", answer<EVMPResult> { client.memberCardTransaction("1010012345678901", intent, it) }.statusCode)
        shadowOf(client.nfcAdapter).setEnabled(false)
        assertEquals("2001", answer<EVMPResult> { client.memberCardTransaction("1010012345678901", intent, it) }.statusCode)
    }
}
