/*
 * Shared helpers for the Robolectric tests. settle and awaitUntil push the paused main looper
 * forward in 100 ms steps, sleeping briefly between steps so background network threads keep up.
 * answer builds on awaitUntil to turn a callback-style SDK call into a blocking one. evmpClient
 * and register build a card SDK client on a started activity and register it with the stub
 * servers. resetApp returns static app state and the stub servers to their defaults and belongs in
 * each test's setUp.
 */
package com.sk.muffin

import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.fenlera.vezsdklib.data.EVMPUserInfo
import com.fenlera.vezsdklib.keep.EVMPCallback
import com.fenlera.vezsdklib.keep.EVMPClient
import com.fenlera.vezsdklib.keep.EVMPRegisterResult
import com.sk.muffin.flutter.Flutters
import com.sk.muffin.util.LauncherConnector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers

/** Runs the main looper through [millis] of clock time, giving the network threads real time too. */
fun settle(millis: Long = 1_000) {
    // Clock time moves in 100 ms steps, rounded down, with at least one step: settle(250) runs two
    // steps and settle(50) runs one.
    repeat((millis / 100).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Real time is slept between steps because replies from other threads arrive only in real
        // time.
        Thread.sleep(20)
    }
}

/**
 * Runs the main looper, 100 ms of clock time per 20 ms of real time, until [condition] holds;
 * fails after [millis] of real time.
 */
fun awaitUntil(millis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        // The deadline is measured in real time; each loop costs at least 20 ms of real time per
        // 100 ms of clock, so the default 20 s allows up to about 100 s of clock time.
        if (System.currentTimeMillis() > end) fail("condition not met in $millis ms")
        settle(100)
    }
}

/** A fresh process as far as the app's static state goes, with the stub servers in their default state. */
fun resetApp() {
    // start is called every time, and the setters after it return the servers to their default
    // replies.
    StubServers.start()
    StubServers.setConfigFile(null)
    StubServers.setConfigStatus(0)
    StubServers.setCardReply(0, null)
    StubServers.setChunked(false)
    // Clearing the cache leaves engine without a value until the app builds and caches one again.
    FlutterEngineCache.getInstance().clear()
    LauncherConnector.needProdConfig = false
    LauncherConnector.launcherAppSchemeUrl = null
}

/** A device with NFC and host card emulation. */
fun enableNfc() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true)
    packageManager.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
}

/** The engine the app caches, built on first use by the app's component. */
val engine: FlutterEngine
    get() = FlutterEngineCache.getInstance().get(Flutters.DEFAULT_ENGINE_CACHE_NAME) ?: error("engine not built yet")

/** Calls [call] with a callback, runs the looper until the callback has its result and returns it. */
fun <T : Any> answer(call: (EVMPCallback<T>) -> Unit): T {
    val result = AtomicReference<T>()
    // The callback only stores the value, and awaitUntil keeps the looper running, so a callback
    // that never comes fails the test after 20 s instead of hanging it.
    call(EVMPCallback { result.set(it) })
    awaitUntil { result.get() != null }
    return result.get()
}

/** A card SDK client on a started activity, on a device with NFC switched on. */
fun evmpClient(): EVMPClient {
    enableNfc()
    val app = RuntimeEnvironment.getApplication()
    // A fixed ANDROID_ID is set before the client is built, so every test sees the same value.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    // The client is constructed after create but before start and resume, so it exists before the
    // activity reaches the foreground.
    val client = EVMPClient(controller.get())
    controller.start().resume()
    // NFC is switched on last; tests that need it off switch the shadow adapter off themselves.
    shadowOf(client.nfcAdapter).setEnabled(true)
    return client
}

/** Registers the client's SDK with [key] and returns the SDK id. */
fun EVMPClient.register(key: String = StubServers.DEFAULT_KEY): String =
    answer<EVMPRegisterResult> { registerSdk(EVMPUserInfo(), "SP01", "device01", key, "SP01T1", it) }.sdkId
