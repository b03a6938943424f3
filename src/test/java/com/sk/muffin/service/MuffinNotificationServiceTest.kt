/*
 * Drives the push-message service under Robolectric: each test feeds it a message bundle as the
 * push listener would, then reads back the notifications on the shadow NotificationManager and
 * counts the calls forwarded to Flutter. setUp resets app state and the FingerPush manager before
 * calling MuffinNotificationService.initialize, so every test starts with no registered device and
 * a freshly created channel. Taps are checked through the PendingIntent each notification carries,
 * which must always open DeepLinkActivity.
 */
package com.sk.muffin.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.os.bundleOf
import com.fingerpush.android.FingerPushManager
import com.sk.muffin.awaitUntil
import com.sk.muffin.dataStore
import com.sk.muffin.datastore.PrefKey
import com.sk.muffin.engine
import com.sk.muffin.ext.blockingGet
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.sk.muffin.ui.activity.DeepLinkActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MuffinNotificationServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        resetApp()
        // Runs before initialize so the manager is rebuilt with no token; the first test can then
        // tell that initialize itself registered the device.
        FingerPushManager.reset()
        MuffinNotificationService.initialize(context)
    }

    private fun receive(vararg data: Pair<String, String>) {
        // A new service instance per message, created through its lifecycle; it passes itself as
        // the Context, and the pairs become the data Bundle with their keys unchanged.
        val service = Robolectric.buildService(MuffinNotificationService::class.java).create().get()
        service.onMessage(service, bundleOf(*data))
    }

    /**
     * Messages that reached Flutter: recorded onNotificationReceived calls on the notification
     * channel, summed over the whole test.
     */
    private fun received() = engine.dartExecutor.hostCalls
        .count { it.channel == "com.sk.muffin.flutter/notification" && it.method == "onNotificationReceived" }

    /**
     * Unwraps the PendingIntent to the Intent it would fire, fails unless that opens
     * DeepLinkActivity, and yields the link it carries.
     */
    private fun Notification.tapData() = shadowOf(contentIntent).savedIntent.let {
        assertEquals(DeepLinkActivity::class.java.name, it.component!!.className)
        it.dataString
    }

    @Test
    fun initializeRegistersTheChannelAndThePushIdentity() {
        val channel = manager.getNotificationChannel("muffin_channel_general")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("muffin_channel_group_default", channel.group)
        assertEquals(channel.group, manager.notificationChannelGroups.single().id)
        val push = FingerPushManager.getInstance(context)
        assertTrue(push.deviceToken != null)
        assertEquals(dataStore.blockingGet(PrefKey.UUID), push.identity)
    }

    @Test
    fun messagePostsANotificationThatOpensItsLinkAndTellsFlutter() {
        receive(
            "data.title" to "충전 완료", "data.message" to "80%25+%EC%B6%A9%EC%A0%84",
            "data.appLink" to "muffin%3A%2F%2Flink%2Fflutter%2Fmap%2Fa", "data.weblink" to "https://muffin.example/w",
            "data.img" to "1", "data.imgUrl" to "https://",
        )
        settle()
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("muffin_channel_general", posted.channelId)
        assertEquals("충전 완료", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("80% 충전", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(posted.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("muffin://link/flutter/map/a", posted.tapData())
        assertEquals(1, received())

        // Without an app link the tap opens the web link.
        receive("data.title" to "t", "data.message" to "m", "data.weblink" to "https://muffin.example/w")
        settle()
        // Posting order is not relied on; sorting puts the https link ahead of the muffin one.
        assertEquals(listOf("https://muffin.example/w", "muffin://link/flutter/map/a"),
            shadowOf(manager).allNotifications.map { it.tapData()!! }.sorted())
        assertEquals(2, received())

        // Text that is not percent-encoded is shown as it came.
        receive("data.title" to "t", "data.message" to "100% 충전", "data.weblink" to "https://muffin.example/w")
        settle()
        assertTrue(shadowOf(manager).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "100% 충전" })
        assertEquals(3, received())
    }

    @Test
    fun messageWithAPictureShowsItBig() {
        val png = File.createTempFile("push", ".png")
        // A real 40 by 20 PNG reached through a file URI; the test polls for the notification
        // rather than settling once.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png)
        receive("data.title" to "t", "data.message" to "m", "data.img" to "1", "data.imgUrl" to png.toURI().toString())
        awaitUntil { shadowOf(manager).allNotifications.isNotEmpty() }
        val picture = shadowOf(manager).allNotifications.single().extras.get(Notification.EXTRA_PICTURE) as Bitmap
        assertTrue(picture.width > 0)
        assertEquals(1, received())

        // A picture that cannot be loaded leaves the notification without one.
        receive("data.title" to "t", "data.message" to "m", "data.img" to "1", "data.imgUrl" to File(png.parent, "missing.png").toURI().toString())
        awaitUntil { shadowOf(manager).allNotifications.size == 2 }
        // Exactly one notification has a picture; the failed load still posted its notification
        // and still told Flutter.
        assertEquals(1, shadowOf(manager).allNotifications.count { it.extras.get(Notification.EXTRA_PICTURE) != null })
        assertEquals(2, received())
    }

    @Test
    fun nothingWhenNotificationsAreOff() {
        // With notifications disabled the message is dropped entirely, the call to Flutter
        // included.
        shadowOf(manager).setNotificationsEnabled(false)
        receive("data.title" to "t", "data.message" to "m", "data.weblink" to "https://muffin.example/w")
        settle()
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertEquals(0, received())
    }
}
