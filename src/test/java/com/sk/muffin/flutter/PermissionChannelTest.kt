/*
 * Checks how the permission channel answers. When the permission is already held, the answer comes
 * at once. Otherwise it comes only after the system permission screen returns its result to
 * MainActivity. answerPrompt plays that screen: it takes the next activity started for result,
 * checks which permissions it asked for, confirms the reply is still pending, and sends back a
 * result intent in the platform's extras layout. Location also depends on the location setting,
 * and the channel answers with an error once another activity is created after MainActivity.
 */
package com.sk.muffin.flutter

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.sk.muffin.ui.activity.DeepLinkActivity
import com.sk.muffin.ui.activity.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor.DartReply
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
class PermissionChannelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The extra key the permission screen uses for the requested names, both in the intent it
     * receives and in the result it returns.
     */
    private val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    @Before
    fun setUp() = resetApp()

    /** The system permission screen, opened for [reply] and asking for [results]' names, answers with [results]. */
    private fun MainActivity.answerPrompt(reply: DartReply, vararg results: Pair<String, Boolean>) {
        // If no prompt was started, this is null and reading its intent fails the test.
        val prompt = shadowOf(this).nextStartedActivityForResult
        assertEquals(results.map { it.first }, prompt.intent.getStringArrayExtra(NAMES)!!.toList())
        // While the prompt is open, the reply must still be pending.
        assertFalse(reply.isAnswered)
        val data = Intent()
            .putExtra(NAMES, results.map { it.first }.toTypedArray())
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.map { if (it.second) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray())
        shadowOf(this).receiveResult(prompt.intent, Activity.RESULT_OK, data)
        // Gives the result time to reach the channel before the caller reads the reply.
        settle(100)
    }

    @Test
    fun notificationIsTrueAtOnceWhenGrantedElseThePromptResult() {
        val activity = startMain()
        // With the permission already held, the answer is true at once and no prompt opens.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val granted = callHost("permission", "requestNotificationPermission")
        assertTrue(granted.isAnswered)
        assertEquals(true, granted.value)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // Once denied, each request opens the prompt and answers whatever the prompt returns.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val allowed = callHost("permission", "requestNotificationPermission")
        activity.answerPrompt(allowed, POST_NOTIFICATIONS to true)
        assertEquals(true, allowed.successValue())
        val refused = callHost("permission", "requestNotificationPermission")
        activity.answerPrompt(refused, POST_NOTIFICATIONS to false)
        assertEquals(false, refused.successValue())

        // Only MainActivity holds the permission requests.
        Robolectric.buildActivity(DeepLinkActivity::class.java).setup()
        val elsewhere = callHost("permission", "requestNotificationPermission")
        assertEquals(DartReply.Kind.ERROR, elsewhere.kind)
        assertEquals("", elsewhere.errorCode)
    }

    @Test
    fun locationNeedsBothPermissionsAndTheLocationSetting() {
        val activity = startMain()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both location permissions held and the setting on, the answer is true at once.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        locationManager.setLocationEnabled(true)
        assertEquals(true, callHost("permission", "requestLocationPermission").value)

        // With the setting off, the settings check runs (Play services fails it here) and the
        // setting is read again afterwards.
        locationManager.setLocationEnabled(false)
        // No prompt opens. The answer is false because the setting is still off when it is read
        // again.
        assertEquals(false, callHost("permission", "requestLocationPermission").successValue())
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // Denying only fine location is enough to open the prompt, and the prompt asks for fine
        // location alone.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val refused = callHost("permission", "requestLocationPermission")
        activity.answerPrompt(refused, ACCESS_FINE_LOCATION to false)
        assertEquals(false, refused.successValue())

        // Storage follows the same path: it is denied, prompted and then granted.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val storage = callHost("permission", "requestStoragePermission")
        activity.answerPrompt(storage, WRITE_EXTERNAL_STORAGE to true)
        assertEquals(true, storage.successValue())
    }
}
