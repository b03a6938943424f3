/*
 * Helpers for the channel tests. startMain launches MainActivity so the app builds its engine and
 * registers its channels. callHost plays Dart calling a host method, and a short name gets the
 * native prefix, so config becomes com.sk.muffin.native/config. successValue waits for the reply
 * and requires it to be a success.
 */
package com.sk.muffin.flutter

import com.sk.muffin.R
import com.sk.muffin.awaitUntil
import com.sk.muffin.engine
import com.sk.muffin.ui.activity.MainActivity
import com.sk.muffin.ui.fragment.SplashFragment
import io.flutter.embedding.engine.dart.DartExecutor.DartReply
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric

/** Launches MainActivity, which builds the app's component and engine and registers the channels. */
internal fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The splash the component injected, which holds the component's channel objects. */
internal val MainActivity.splash: SplashFragment
    get() = supportFragmentManager.findFragmentById(R.id.splashContainer) as SplashFragment

/** Dart calls the host method on its channel ("config", ... or a full channel name). */
internal fun callHost(channel: String, method: String, args: Any? = null): DartReply =
    engine.dartExecutor.invokeHostMethod(if ('/' in channel) channel else "com.sk.muffin.native/$channel", method, args)

/** Waits for the reply, which must be a success, and returns its value. */
internal fun DartReply.successValue(): Any? {
    awaitUntil { isAnswered }
    // The reply's own text is the failure message, so a failed assertion shows what actually came
    // back.
    assertEquals(toString(), DartReply.Kind.SUCCESS, kind)
    return value
}
