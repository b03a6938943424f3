/*
 * Follows links through DeepLinkActivity and MainActivity. DeepLinkActivity shows a Lottie loader,
 * finishes after its wait and forwards the link; a muffin link whose host is a fresh Base64
 * millisecond stamp is also saved in LauncherConnector, and an https link starts MainActivity plus
 * a browser. MainActivity hands the path after /flutter to Flutter as navigateRoute, and for a
 * dynamic link opens the app link nested in it.
 */
package com.sk.muffin.ui.activity

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.airbnb.lottie.LottieAnimationView
import com.sk.muffin.awaitUntil
import com.sk.muffin.engine
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.sk.muffin.util.LauncherConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class DeepLinkTest {
    @Before
    fun setUp() = resetApp()

    private fun startedActivities(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity pops the newest intent, so the sequence ends at null with the record
        // drained; each later call sees only intents started since.
        return generateSequence { app.nextStartedActivity }.toList().reversed() // oldest first
    }

    /** Runs DeepLinkActivity on [link] and returns what it started. */
    private fun openDeepLink(link: String): List<Intent> {
        val controller = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val content = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The loader: content's first child is a ViewGroup whose first child is the Lottie view.
        assertTrue(content.getChildAt(0).let { it is android.view.ViewGroup && it.getChildAt(0) is LottieAnimationView })
        // 1.5 s covers the loader's wait; by then the activity must be finishing.
        settle(1_500)
        assertTrue(controller.get().isFinishing)
        return startedActivities()
    }

    private fun navigateRoutes() = engine.dartExecutor.hostCalls
        .filter { it.channel == "com.sk.muffin.flutter/navigation" && it.method == "navigateRoute" }.map { it.arguments }

    /**
     * URL-safe Base64 of the decimal digits, without padding or line breaks: 1000 gives MTAwMA.
     */
    private fun stamp(millis: Long) =
        Base64.encodeToString(millis.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun launcherLinkIsReadThenMainActivityRoutesItToFlutter() {
        // server=blue asks for the production config; the route keeps the query but drops the
        // scheme, host and /flutter prefix.
        val link = "muffin://${stamp(System.currentTimeMillis())}/flutter/map/station?id=7&server=blue"
        val forwarded = openDeepLink(link).single()
        assertEquals(link, LauncherConnector.launcherAppSchemeUrl)
        assertTrue(LauncherConnector.needProdConfig)
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(link, forwarded.dataString)

        Robolectric.buildActivity(MainActivity::class.java, forwarded).setup()
        awaitUntil { navigateRoutes().isNotEmpty() }
        assertEquals(listOf("/map/station?id=7&server=blue"), navigateRoutes())
    }

    @Test
    fun onlyFreshLinksAreLauncherLinksAndOtherSchemesAlsoGoToABrowser() {
        // A stamp 6 s old is not fresh, so nothing is saved or flagged; a fresh green link sets
        // needProdConfig and a fresh red one gives false again.
        openDeepLink("muffin://${stamp(System.currentTimeMillis() - 6_000)}/flutter/map/a?server=blue")
        assertNull(LauncherConnector.launcherAppSchemeUrl)
        assertFalse(LauncherConnector.needProdConfig)
        openDeepLink("muffin://${stamp(System.currentTimeMillis())}/flutter/map/a?server=green")
        assertTrue(LauncherConnector.needProdConfig)
        openDeepLink("muffin://${stamp(System.currentTimeMillis())}/flutter/map/a?server=red")
        assertFalse(LauncherConnector.needProdConfig)

        val web = "https://muffin.example/event"
        // Relies on oldest-first order: MainActivity starts before the browser intent, which names
        // no component and is left for the system to resolve.
        val (main, browser) = openDeepLink(web)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(web, browser.dataString)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(browser.component)
    }

    @Test
    fun aLinkArrivingWhileTheLoaderShowsIsTheOneForwarded() {
        val controller = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("muffin://link/flutter/map/a"))).setup()
        settle(500)
        // Arrives at 500 ms, inside the loader's wait: every intent started carries the second
        // link, none the first.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("muffin://link/flutter/map/b")))
        settle(1_500)
        assertEquals(setOf("muffin://link/flutter/map/b"), startedActivities().map { it.dataString }.toSet())
    }

    @Test
    fun webRouteOnANewIntentWaitsForAuthAndWebLoad() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity runs for 6 s before the forwarded link reaches it as a new intent.
        settle(6_000)
        val forwarded = openDeepLink("muffin://link/flutter/web/event?id=3").single()
        controller.newIntent(forwarded)
        settle(1_000)
        // A /web route is held back: neither a second passing nor auth alone releases it; after
        // the web load stops it is sent once.
        assertEquals(emptyList<Any>(), navigateRoutes())

        engine.dartExecutor.invokeHostMethod("com.sk.muffin.native/auth", "onAuthValidatedWhenAppLaunched", true)
        settle(1_000)
        assertEquals(emptyList<Any>(), navigateRoutes())
        engine.dartExecutor.invokeHostMethod("com.sk.muffin.native/network", "onWebLoadStopped", "https://muffin.example/home")
        awaitUntil { navigateRoutes().isNotEmpty() }
        settle(1_000)
        assertEquals(listOf("/web/event?id=3"), navigateRoutes())
    }

    @Test
    fun dynamicLinkOpensItsAppLinkAtLaunchAndOnANewIntent() {
        // A dynamic-link URL whose link parameter is a share URL, carrying appLink only when one
        // is given.
        fun dynamicLink(appLink: String?) = Uri.parse("https://muffin.page.link/").buildUpon().appendQueryParameter(
            "link", Uri.parse("https://muffin.example/share").buildUpon()
                .apply { appLink?.let { appendQueryParameter("appLink", it) } }.build().toString()
        ).build()

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, dynamicLink("muffin://link/flutter/map/a"))).setup()
        settle()
        val opened = startedActivities().single { it.action == Intent.ACTION_VIEW }
        assertEquals("muffin://link/flutter/map/a", opened.dataString)
        // Started in a new task, and the manifest resolves it to DeepLinkActivity.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(opened, 0)!!
        assertEquals(DeepLinkActivity::class.java.name, handler.activityInfo.name)

        controller.newIntent(Intent(Intent.ACTION_VIEW, dynamicLink("muffin://link/flutter/map/b")))
        settle()
        assertEquals(listOf("muffin://link/flutter/map/b"), startedActivities().map { it.dataString })
        // Without an appLink nothing is started.
        controller.newIntent(Intent(Intent.ACTION_VIEW, dynamicLink(null)))
        settle()
        assertEquals(emptyList<Intent>(), startedActivities())
    }
}
