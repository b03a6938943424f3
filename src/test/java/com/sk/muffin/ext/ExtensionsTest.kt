/*
 * Exercises the app's Kotlin extension helpers on Robolectric, one test per area. The areas are
 * store and mail intents, the notification check, vibration, views and the keyboard, Gson
 * generics, a LiveData pulse, navigation, number conversions and window flags. Each test reads the
 * effect the helper leaves in Robolectric's shadows, such as the next started activity, the
 * vibrator's pattern or the decor view's system UI flags.
 */
package com.sk.muffin.ext

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commitNow
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.NavHostFragment
import com.sk.muffin.R
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sk.muffin.settle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Pops the next activity started from the application, or null when none is queued; each call
     * uses one up.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun playStorePackageCheckAndEmail() {
        // For another package the helper opens the market URI with that package's id.
        app.gotoPlayStore("com.other")
        assertEquals("market://details?id=com.other", started().dataString)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sk.muffin"))
        // Only the web store intent can be resolved, and checkActivities makes unresolvable starts
        // fail, so the default call has to fall back to the web address.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Web" } })
        shadowOf(app).checkActivities(true)
        app.gotoPlayStore()
        assertEquals(web.data, started().data)
        var failed = false
        // With onFailed given, the helper calls it and starts nothing, even though the web address
        // would resolve.
        app.gotoPlayStore(onFailed = { failed = true })
        assertTrue(failed)
        assertNull(started())

        assertTrue(app.isPackageInstalled("com.sk.muffin"))
        assertFalse(app.isPackageInstalled("com.not.installed"))

        // Activity checks are switched off again so the mail intent can start without a matching
        // resolver.
        shadowOf(app).checkActivities(false)
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.sendEmail("문의", arrayOf("help@muffin.example"), "본문")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "message/rfc822", "문의", "본문"),
            listOf(mail.action, mail.type, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        assertArrayEquals(arrayOf("help@muffin.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun notificationsAreFullyEnabledOnlyWhenNoChannelOrGroupIsOff() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val compat = NotificationManagerCompat.from(app)
        // With no channels the check is true, and a channel in a group that is not blocked keeps
        // it true.
        assertTrue(compat.areNotificationsFullyEnabled())
        val group = NotificationChannelGroup("g", "g")
        manager.createNotificationChannelGroup(group)
        manager.createNotificationChannel(NotificationChannel("a", "a", NotificationManager.IMPORTANCE_HIGH).apply { setGroup("g") })
        assertTrue(compat.areNotificationsFullyEnabled())
        // Blocking the group makes the result false, even though its channel has high importance.
        manager.getNotificationChannelGroup("g").isBlocked = true
        assertFalse(compat.areNotificationsFullyEnabled())
        manager.getNotificationChannelGroup("g").isBlocked = false
        // A channel with IMPORTANCE_NONE counts as off on its own, and deleting it brings back
        // true.
        manager.createNotificationChannel(NotificationChannel("b", "b", NotificationManager.IMPORTANCE_NONE))
        assertFalse(compat.areNotificationsFullyEnabled())
        manager.deleteNotificationChannel("b")
        assertTrue(compat.areNotificationsFullyEnabled())
        // With the app's notifications off the result is false, whatever the channels say.
        shadowOf(manager).setNotificationsEnabled(false)
        assertFalse(compat.areNotificationsFullyEnabled())
    }

    @Test
    fun vibrationPlaysTheClickPatternOnce() {
        app.vibrateClickEffect()
        val vibrator: Vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // In Android's alternating off/on form this is no delay, 100 ms on, 150 ms off, then 100
        // ms on.
        assertArrayEquals(longArrayOf(0, 100, 150, 100), shadowOf(vibrator).pattern)
        // A repeat index of -1 plays the pattern once.
        assertEquals(-1, shadowOf(vibrator).repeat)
    }

    @Test
    fun viewHelpers() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(activity)
        activity.setContentView(edit)
        edit.gone(); assertEquals(View.GONE, edit.visibility)
        edit.invisible(); assertEquals(View.INVISIBLE, edit.visibility)
        edit.visible(); assertEquals(View.VISIBLE, edit.visibility)

        val ime = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        edit.requestFocus()
        edit.showKeyboard()
        // The keyboard shows after a delay: it is not up after 200 ms of clock time, but it is by
        // 400 ms.
        settle(200)
        assertFalse(ime.isSoftInputVisible)
        settle(200)
        assertTrue(ime.isSoftInputVisible)
        // Hiding takes effect without running the looper.
        edit.hideKeyboard()
        assertFalse(ime.isSoftInputVisible)

        val box = View(activity).apply { minimumWidth = 30; minimumHeight = 20 }
        // With no parent the view measures to its minimums, 30 by 20, and toBitmap uses that same
        // size.
        assertEquals(Size(30, 20), box.measure())
        val bitmap = box.toBitmap()
        assertEquals(Size(30, 20), Size(bitmap.width, bitmap.height))
        // A view with no minimums measures to 0 by 0, and toBitmap then throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { View(activity).toBitmap() }
    }

    data class Item(val name: String)

    @Test
    fun gsonHelpersKeepTheGenericType() {
        val gson = Gson()
        /**
         * The type argument is inferred from the declared type; a lost element type would leave
         * maps in the list and fail the equality.
         */
        val items: List<Item> = gson.fromJson("""[{"name":"a"}]""")
        assertEquals(Item("a"), items.single())
        val fromTree: List<Item> = gson.fromJson(JsonParser.parseString("""[{"name":"b"}]"""))
        assertEquals(Item("b"), fromTree.single())
        /**
         * fromMap builds the object from a map of field names to values.
         */
        assertEquals(Item("c"), gson.fromMap<Item>(mapOf("name" to "c")))
    }

    @Test
    fun triggerPulsesTrueThenFalse() {
        val live = MutableLiveData<Boolean>()
        val seen = mutableListOf<Boolean>()
        live.observeForever { seen += it }
        // trigger sends true and then false, so an observer present during the call sees both, and
        // a later one sees only the last value, false.
        live.trigger()
        val late = mutableListOf<Boolean>()
        live.observeForever { late += it }
        assertEquals(listOf(true, false), seen)
        assertEquals(listOf(false), late)
    }

    @Navigator.Name("screen")
    class ScreenNavigator : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
        override fun navigate(destination: NavDestination, args: Bundle?, navOptions: NavOptions?, navigatorExtras: Extras?) = destination
        override fun popBackStack() = true
    }

    @Test
    fun popBackStackOrNavigatePopsToTheDestinationOrReplacesTheTop() {
        val nav = NavController(app)
        val screens = ScreenNavigator()
        nav.navigatorProvider.addNavigator(screens)
        // Graph 100 holds destinations 1 to 4, with 1 as start.
        nav.graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            id = 100
            (1..4).forEach { addDestination(screens.createDestination().apply { id = it }) }
            startDestination = 1
        }
        nav.navigate(2)
        nav.navigate(3)
        // With 1, 2, 3 on the stack, asking for 2 pops back to it instead of navigating again.
        nav.popBackStackOrNavigate(2, inclusive = false)
        assertEquals(2, nav.currentDestination!!.id)
        // 4 is not on the stack, so the helper goes to it in place of the top; the popBackStack
        // that lands on 1 shows 4 replaced 2 rather than sitting above it.
        nav.popBackStackOrNavigate(4, inclusive = false)
        assertEquals(4, nav.currentDestination!!.id)
        nav.popBackStack()
        assertEquals(1, nav.currentDestination!!.id)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val parent = Fragment(R.layout.fragment_flutter_container)
        activity.supportFragmentManager.commitNow { add(android.R.id.content, parent) }
        val host = NavHostFragment()
        parent.childFragmentManager.commitNow { add(R.id.container, host) }
        // The nav controller is found through the NavHostFragment in the child fragment manager
        // under that container id; an id with no nav host gives null.
        assertSame(host.navController, parent.findChildNavController(R.id.container))
        assertNull(parent.findChildNavController(android.R.id.content))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun numbersFormatAndConvert() {
        // At hdpi the density is 1.5: 3 × 1.5 is 4.5, the Int form drops the fraction to give 4,
        // and getDp keeps 4.5 as a Float.
        assertEquals(4, 3.dp)
        assertEquals(4.5f, 3.getDp, 0f)
        assertEquals(3f, 2f.dp, 0f)
        assertEquals("1,234,567", 1234567L.toCommaString())
        // Conversions run both ways for Double and Float, with tolerances fitted to each type's
        // precision.
        assertEquals(180.0, Math.PI.toDegree(), 1e-9)
        assertEquals(90f, (Math.PI / 2).toFloat().toDegree(), 1e-4f)
        assertEquals(Math.PI, 180.0.toRadian(), 1e-9)
        assertEquals(Math.PI.toFloat() / 4, 45f.toRadian(), 1e-6f)
    }

    @Test
    @Config(qualifiers = "night")
    fun statusBarAndSecureWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The night qualifier makes the dark-theme check true.
        assertTrue(activity.isDarkThemeOn())
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // requestFullScreen clears the translucent-status flag, asks the window to draw system bar
        // backgrounds, makes the status bar transparent and leaves layout-fullscreen as the only
        // UI flag.
        window.requestFullScreen()
        val flags = window.attributes.flags
        assertEquals(0, flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        val decor = window.decorView
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.systemUiVisibility)
        // setStatusBarLight adds or removes only the light-status-bar flag and leaves
        // layout-fullscreen in place.
        window.setStatusBarLight(true)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.systemUiVisibility)
        window.setStatusBarLight(false)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.systemUiVisibility)
        // hideNavigationBar replaces the UI flags instead of adding to them, so layout-fullscreen
        // is gone afterwards.
        activity.hideNavigationBar()
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.systemUiVisibility)
        assertTrue(activity.getStatusBarHeight() > 0)

        // isSecureMode follows setSecureMode in both directions.
        assertFalse(window.isSecureMode)
        window.setSecureMode(true)
        assertTrue(window.isSecureMode)
        window.setSecureMode(false)
        assertFalse(window.isSecureMode)
    }
}
