/*
 * Drives each Flutter method channel's host side from a started main screen and checks what every
 * call answers and what it changes: activities started, window flags, toasts, log lines and the
 * state flows the host keeps. A reply may stay pending until the app has the value it needs, so
 * order matters. The config calls are made before any config exists, and only then is a fetch
 * allowed to succeed. Each test starts from resetApp and ends by removing every Timber tree,
 * because one test plants its own capturing tree.
 */
package com.sk.muffin.flutter

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.profile.data.NidProfileResponse
import com.sk.muffin.MuffinApplication
import com.sk.muffin.awaitUntil
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.sk.muffin.ui.activity.DeepLinkActivity
import com.sk.muffin.ui.viewmodel.ConfigViewModel
import com.sk.muffin.util.LauncherConnector
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServers
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class HostMethodChannelsTest {
    /**
     * Read on every access, so it always gives the application of the current test's sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetApp()

    /**
     * Removes the capturing tree planted in secureScreenNotificationCountLogAndToast, so its list
     * stops receiving logs from later tests.
     */
    @After
    fun tearDown() = Timber.uprootAll()

    @Test
    fun appConfigIsSentAsJsonOnlyOnceFetched() {
        // The stub config server answers 500, so the fetch made at startup fails.
        StubServers.setConfigStatus(500)
        val activity = startMain()
        // Both calls are made before any config exists. Each must stay pending and later receive
        // the same answer.
        val config = callHost("config", "getAppConfig")
        val again = callHost("config", "getAppConfig")
        // The failed fetch (after its retries) publishes no config, so the call waits.
        val repository = (activity.application as MuffinApplication).component.configRepository()
        // Waits for the failure to appear in the second part of the config state, so the fetch and
        // its retries are over before the replies are checked.
        awaitUntil { repository.configStateFlow.value.second != null }
        // An extra pause, so a reply answered too early would already show as answered.
        settle(200)
        assertFalse(config.isAnswered || again.isAnswered)

        // Lets the next fetch succeed and requests it through the view model. That fetch answers
        // both waiting replies.
        StubServers.setConfigStatus(0)
        ViewModelProvider(activity)[ConfigViewModel::class.java].requestConfig()
        // The answer is the whole config as one JSON string, with the web URLs under muffin.web.
        val web = JSONObject(config.successValue() as String).getJSONObject("muffin").getJSONObject("web")
        assertEquals("https://muffin.example/home", web.getString("homeUrl"))
        assertEquals("https://muffin.example/gate", web.getString("gateUrl"))
        assertEquals(config.successValue(), again.successValue())

        // The launcher scheme URL is answered from LauncherConnector's field as it stands when
        // asked.
        LauncherConnector.launcherAppSchemeUrl = "muffin://launcher?server=blue"
        assertEquals("muffin://launcher?server=blue", callHost("config", "getLauncherAppSchemeUrl").successValue())
    }

    @Test
    fun networkAnswersConfiguredUrlsDeviceHeadersAndKeepsWebLoadState() {
        // Kept so its state flows can be read after the calls below.
        val host = startMain().splash.hostMethodChannels
        // Asked together, each call gets its own answer.
        val home = callHost("network", "getMuffinHomeUrl")
        val gate = callHost("network", "getMuffinGateUrl")
        assertEquals("https://muffin.example/home", home.successValue())
        assertEquals("https://muffin.example/gate", gate.successValue())

        // The headers come back as a Map. If the device id is not a valid UUID, UUID.fromString
        // throws and the test fails.
        val headers = callHost("network", "getHostCustomHeaderMap").successValue() as Map<*, *>
        UUID.fromString(headers["x-app-device-uuid"] as String)
        assertEquals("android", headers["x-app-device-os"])
        assertEquals("3.1.70", headers["x-app-version"])

        // Each load callback replaces the flow's value with the URL, parsed as a Uri, paired with
        // the new state.
        callHost("network", "onWebLoadStarted", "https://muffin.example/home")
        assertEquals(Uri.parse("https://muffin.example/home") to HostMethodChannels.WebLoadState.STARTED, host.webLoadStateFlow.value)
        callHost("network", "onWebLoadStopped", "https://muffin.example/home")
        assertEquals(Uri.parse("https://muffin.example/home") to HostMethodChannels.WebLoadState.STOPPED, host.webLoadStateFlow.value)
    }

    @Test
    fun deepLinkStartsDeepLinkActivityWithTheUrl() {
        startMain()
        val shadowApp = shadowOf(app)
        // Clears earlier starts, so the next started activity is the one the deep link caused.
        shadowApp.clearNextStartedActivities()
        assertNull(callHost("navigation", "deepLink", "muffin://link/flutter/web/home").successValue())
        val started = shadowApp.nextStartedActivity
        assertEquals(DeepLinkActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.parse("muffin://link/flutter/web/home"), started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A non-string argument starts nothing and is still answered.
        assertNull(callHost("navigation", "deepLink", 42).successValue())
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun secureScreenNotificationCountLogAndToast() {
        val activity = startMain()
        // Masks only the FLAG_SECURE bit, so 0 means the window is not secure.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertNull(callHost("secure", "setScreenSecureEnabled", true).successValue())
        assertTrue(flags() != 0)
        assertNull(callHost("secure", "setScreenSecureEnabled", false).successValue())
        assertEquals(0, flags())

        // Only the null answer is checked for the count.
        assertNull(callHost("notification", "onNotificationCountChanged", 3).successValue())

        val logs = mutableListOf<Pair<Int, String>>()
        // Records each log as a priority and message pair, so writeLog can be checked to log the
        // exact text at INFO.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logs += priority to message
            }
        })
        assertNull(callHost("log", "writeLog", "web: 100% loaded").successValue())
        assertTrue(logs.toString(), Log.INFO to "web: 100% loaded" in logs)

        assertNull(callHost("ui", "showToast", "saved").successValue())
        // Waits so that a posted toast has been shown before the latest one is read.
        settle(100)
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun intentSchemeStartsTheTargetAndInstalledAppsAreFound() {
        val activity = startMain()
        val url = "intent://link/flutter/web/home#Intent;scheme=muffin;package=com.sk.muffin;end"
        assertEquals(true, callHost("intent", "handleIntentScheme", url).successValue())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("muffin://link/flutter/web/home"), started.data)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        // Takes a list of package names. The app's own package counts as installed and an unknown
        // one does not.
        assertEquals(true, callHost("intent", "isAppInstalled", arrayListOf("com.sk.muffin")).successValue())
        assertEquals(false, callHost("intent", "isAppInstalled", arrayListOf("com.absent.app")).successValue())
    }

    @Test
    fun intentSchemeReachesOnlyBrowsableActivities() {
        val activity = startMain()
        // Robolectric now resolves each start against the package manager, so an intent no
        // activity accepts starts nothing.
        shadowOf(app).checkActivities(true)
        // Another app's viewer that a browser may not start.
        val viewer = ComponentName("com.other.viewer", "com.other.viewer.ViewerActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(viewer)
            // The filter has only CATEGORY_DEFAULT, so a browsable intent with the other: scheme
            // matches nothing.
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("other") })
        }
        // Encodes the intent as an intent: URL, the form a page link would carry.
        fun handle(intent: Intent) = callHost("intent", "handleIntentScheme", intent.toUri(Intent.URI_INTENT_SCHEME)).successValue()

        // A named component is dropped: the intent resolves by its filter, as browsable.
        assertEquals(true, handle(Intent(Intent.ACTION_VIEW, Uri.parse("muffin://link/flutter")).setComponent(viewer)))
        val started = shadowOf(activity).nextStartedActivity
        // Resolving the started intent through the filters must reach DeepLinkActivity, not the
        // viewer named in the URL.
        assertEquals(DeepLinkActivity::class.java.name, app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)

        assertEquals(false, handle(Intent(Intent.ACTION_VIEW, Uri.parse("other://doc"))))
        // The int extra "x" is not a number, so the URL fails to parse and false is answered.
        assertEquals(false, callHost("intent", "handleIntentScheme", "intent:#Intent;i.count=x;end").successValue())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Anything but a list naming the package counts as not installed.
        assertEquals(false, callHost("intent", "isAppInstalled", "com.sk.muffin").successValue())
    }

    @Test
    fun naverLoginAnswersTheTokenOrNullAndLaunchAuthIsKept() {
        val host = startMain().splash.hostMethodChannels
        // With a test account set, login answers that account's access token.
        NaverIdLoginSDK.setTestAccount("token-1", NidProfileResponse("id", "a@b.example", "A"))
        assertEquals("token-1", callHost("auth", "loginWithNaver").successValue())
        NaverIdLoginSDK.setTestAccount(null, null)
        // Without an account, login answers null rather than an error.
        assertNull(callHost("auth", "loginWithNaver").successValue())

        // The launch auth state starts as null, then holds the last boolean sent.
        assertNull(host.authValidatedStateFlow.value)
        callHost("auth", "onAuthValidatedWhenAppLaunched", true)
        assertEquals(true, host.authValidatedStateFlow.value)
        callHost("auth", "onAuthValidatedWhenAppLaunched", false)
        assertEquals(false, host.authValidatedStateFlow.value)
    }
}
