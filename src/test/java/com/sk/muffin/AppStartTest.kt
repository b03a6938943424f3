/*
 * Starts the app's entry activities under Robolectric and follows what each does over clock time.
 * MainActivity shows a splash, then shows a container that hosts the Flutter fragment and tells
 * Dart the splash ended. DeepLinkActivity hands its URI on to MainActivity and finishes. The NFC
 * tag screen opens only with a matching instant key, then counts down. resetApp runs before each
 * test so the engine cache and the stub servers start fresh.
 */
package com.sk.muffin

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.sdk.model.PrefsStore
import com.sk.muffin.ui.activity.DeepLinkActivity
import com.sk.muffin.ui.activity.EvmpNfcTagActivity
import com.sk.muffin.ui.activity.MainActivity
import com.sk.muffin.ui.fragment.FlutterContainerFragment
import io.flutter.embedding.android.FlutterFragment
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
class AppStartTest {
    @Before
    fun setUp() = resetApp()

    @Test
    fun launchShowsSplashThenFlutterContainer() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sk.muffin")
        // Resolving the launcher intent checks that the manifest makes MainActivity the launcher
        // entry, not just that the class can be built.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(MainActivity::class.java.name, resolved.activityInfo.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val splash = activity.findViewById<View>(R.id.splashContainer)!!
        assertEquals(View.VISIBLE, splash.visibility)

        // The splash hides only after clock time passes, so the looper runs until it is gone,
        // failing after twenty seconds of real time.
        awaitUntil { splash.visibility == View.GONE }

        // The primary navigation fragment's only child is the container, which in turn holds only
        // the FlutterFragment.
        val container = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.single() as FlutterContainerFragment
        assertTrue(container.childFragmentManager.fragments.single() is FlutterFragment)
        // hostCalls records what the host sent to Dart, and the end of the splash must be among
        // those calls.
        assertTrue(engine.dartExecutor.hostCalls.any { it.method == "onSplashFinished" })
    }

    @Test
    fun deepLinkIsForwardedToMainActivity() {
        val link = Uri.parse("muffin://link/flutter/web/home")
        val controller = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()

        // 1.5 s of clock time lets the forward and the finish both happen.
        settle(1_500)

        assertTrue(controller.get().isFinishing)
        // The forward is read from the application's queue of started activities, and the link
        // must travel as the intent's data.
        val forwarded = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(link, forwarded.data)
    }

    @Test
    fun tagScreenOpensOnlyBehindTheInstantKeyAndCountsDown() {
        enableNfc()
        val context = RuntimeEnvironment.getApplication()
        val locked = Robolectric.buildActivity(EvmpNfcTagActivity::class.java, Intent(context, EvmpNfcTagActivity::class.java)).setup().get()
        // Without the extra and a stored key, the screen finishes during setup.
        assertTrue(locked.isFinishing)

        PrefsStore(context).saveInstantKey(4321)
        val intent = Intent(context, EvmpNfcTagActivity::class.java).putExtra("instantKey", 4321)
        val activity = Robolectric.buildActivity(EvmpNfcTagActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)
        val timer = activity.findViewById<TextView>(R.id.timer)!!
        // The first tick comes just under 3:00, and the seconds are cut, not rounded.
        assertEquals("2:59", timer.text.toString())

        // Two seconds of clock time take the timer two seconds lower, from 2:59 to 2:57.
        settle(2_000)
        assertEquals("2:57", timer.text.toString())

        activity.findViewById<Button>(R.id.btnClose)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
