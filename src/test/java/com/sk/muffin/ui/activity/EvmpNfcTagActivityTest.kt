/*
 * Checks that the NFC tag screen counts down and closes itself. NFC is enabled and the instant key
 * in prefs matches the intent's extra, 4321; 178 s in, the timer reads 0:01 with the activity
 * open, and two more seconds finish it.
 */
package com.sk.muffin.ui.activity

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.sdk.model.PrefsStore
import com.sk.muffin.R
import com.sk.muffin.enableNfc
import com.sk.muffin.resetApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvmpNfcTagActivityTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun tagScreenClosesWhenTheCountdownReachesZero() {
        enableNfc()
        val context = RuntimeEnvironment.getApplication()
        PrefsStore(context).saveInstantKey(4321)
        val intent = Intent(context, EvmpNfcTagActivity::class.java).putExtra("instantKey", 4321)
        val activity = Robolectric.buildActivity(EvmpNfcTagActivity::class.java, intent).setup().get()

        // idleFor advances the main looper's clock, so the countdown runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(178))
        assertEquals("0:01", activity.findViewById<TextView>(R.id.timer)!!.text.toString())
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }
}
