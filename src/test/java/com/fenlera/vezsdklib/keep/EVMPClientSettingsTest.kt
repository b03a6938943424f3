/*
 * Checks the card SDK client's settings on a Robolectric device. The server type switches the host
 * that API requests go to. The NFC read flag decides whether the host activity takes tag dispatch
 * on resume. destroy drops the activity from both the client and its NFC helper. The steps run in
 * one order because each reads the state the one before left behind.
 */
package com.fenlera.vezsdklib.keep

import android.content.Intent
import app.sdk.model.PrefsStore
import com.fenlera.vezsdklib.activity.EVMPHceActivity
import com.sk.muffin.evmpClient
import com.sk.muffin.resetApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EVMPClientSettingsTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun serverNfcDispatchAndReleaseFollowTheHostsCalls() {
        val client = evmpClient()
        val activity = client.activity
        // Built as a lambda so each call rebuilds the request and reads the host for the current
        // server type; request() only builds the call and sends nothing.
        val host = { client.apiClient.apiService.readCardList("SDK-1").request().url.host }
        assertEquals("dev.cardsdk.example", host())
        client.setServerType(EVMPClient.SERVER_PRODUCTION)
        assertEquals("cardsdk.example", host())
        client.setServerType(EVMPClient.SERVER_DEVELOPMENT)
        assertEquals("dev.cardsdk.example", host())
        assertEquals("1.0.6", client.sdkVersion)

        // While the host leaves NFC on for card reads, neither the host nor the card screen takes the tags.
        val nfc = shadowOf(client.nfcAdapter)
        client.setNFCEnableWhenCardRead(true)
        client.onResume()
        PrefsStore(activity).saveInstantKey(77)
        val screen = Robolectric.buildActivity(EVMPHceActivity::class.java, Intent().putExtra("instantKey", 77)).setup().get()
        assertNotSame(activity, nfc.enabledActivity)
        assertNotSame(screen, nfc.enabledActivity)
        client.setNFCEnableWhenCardRead(false)
        client.onResume()
        // Once the flag is cleared, onResume hands foreground dispatch to the host activity, and
        // onPause then releases it from that same activity.
        assertSame(activity, nfc.enabledActivity)
        client.onPause()
        assertSame(activity, nfc.disabledActivity)

        // isNfcEnabled follows the adapter's state at each read, so switching the shadow adapter
        // off shows up at once.
        assertTrue(client.isNfcEnabled)
        nfc.setEnabled(false)
        assertFalse(client.isNfcEnabled)

        // The helper is kept before destroy because destroy clears the client's reference to the
        // activity, and the helper's must be cleared as well.
        val helper = client.nfcHelper
        client.destroy()
        assertNull(client.activity)
        assertNull(helper.activity)
    }
}
