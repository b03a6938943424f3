package com.sk.muffin

import android.content.pm.PackageManager
import android.os.Looper
import com.sk.muffin.util.LauncherConnector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers

/** Runs the main looper through [millis] of clock time, giving the network threads real time too. */
fun settle(millis: Long = 1_000) {
    repeat((millis / 100).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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
        if (System.currentTimeMillis() > end) fail("condition not met in $millis ms")
        settle(100)
    }
}

/** A fresh process as far as the app's static state goes, with the stub servers in their default state. */
fun resetApp() {
    StubServers.start()
    StubServers.setConfigFile(null)
    StubServers.setConfigStatus(0)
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
    get() = FlutterEngineCache.getInstance().get("defaultEngine") ?: error("engine not built yet")
