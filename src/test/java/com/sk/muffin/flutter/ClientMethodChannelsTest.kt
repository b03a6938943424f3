/*
 * Checks that each host-to-Dart call of the client channels goes out on its own channel with the
 * right method and argument, in the order made.
 */
package com.sk.muffin.flutter

import com.sk.muffin.engine
import com.sk.muffin.resetApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientMethodChannelsTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun eachCallReachesDartOnItsChannelWithItsArgument() {
        val client = startMain().splash.clientMethodChannels
        // The record is cleared so calls made during startup are not counted.
        engine.dartExecutor.clearHostCalls()
        client.onNotificationReceived()
        client.onSplashFinished()
        client.navigateRoute("/web/home?a=1")
        client.pushRoute("/station/7")
        // The notification and splash calls carry no argument, and the two route calls pass the
        // route string unchanged.
        assertEquals(
            listOf(
                Triple("com.sk.muffin.flutter/notification", "onNotificationReceived", null),
                Triple("com.sk.muffin.flutter/splash", "onSplashFinished", null),
                Triple("com.sk.muffin.flutter/navigation", "navigateRoute", "/web/home?a=1"),
                Triple("com.sk.muffin.flutter/navigation", "pushRoute", "/station/7"),
            ),
            engine.dartExecutor.hostCalls.map { Triple(it.channel, it.method, it.arguments) },
        )
    }
}
