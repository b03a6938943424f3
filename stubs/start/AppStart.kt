/*
 * Starts the app the way Android starts it, in Robolectric: from the launcher intent, or from a
 * deep-link URI (-Duri=...) through DeepLinkActivity, with the stub servers running, and prints what
 * the resumed screen shows. Run through the README's start command (surefire, -Dtest=AppStart).
 */
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.sk.muffin.flutter.Flutters
import com.sk.muffin.settle
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServers.start()
        val uri = System.getProperty("uri")?.takeIf { it.isNotBlank() }
        var intent = if (uri == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        }.setPackage("com.sk.muffin")
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = launch(intent)
        print("started", activity)
        for (step in 1..6) {
            settle(2_000)
            shadowOf(app).nextStartedActivity?.let {
                if (it.component != null) {
                    println("== forwarded: $it")
                    activity = launch(it)
                }
            }
            print("after ${step * 2} s", activity)
        }
        FlutterEngineCache.getInstance().get(Flutters.DEFAULT_ENGINE_CACHE_NAME)?.dartExecutor?.hostCalls?.forEach {
            println("== sent to Flutter: $it")
        }
    }

    private fun launch(intent: Intent): Activity {
        val resolved = RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(intent, 0)?.activityInfo ?: error("no activity for $intent")
        val activityClass = Class.forName(resolved.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent.setClassName(resolved.packageName, resolved.name))
            .setup().get()
    }

    private fun print(stage: String, activity: Activity) {
        println("== screen ($stage): ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        printView(activity.window.decorView, "  ")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("  dialog:")
            dialog.window?.decorView?.let { printView(it, "    ") }
        }
    }

    private fun printView(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), "$indent  ") }
    }
}
