/*
 * Exercises MuffinBaseActivity and MuffinBaseFragment through minimal subclasses whose bindings
 * are plain FrameLayouts, so only the base classes' behaviour is under test. The activity test
 * follows one instance through setup, pause, resume and finish, checking the enter animation, the
 * immersive flags put back while resumed, and the progress overlay. The fragment test nests three
 * fragments, each in the previous one's root, so a progress request from the innermost has to
 * climb two parents.
 */
package com.sk.muffin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.commitNow
import androidx.viewbinding.ViewBinding
import com.sk.muffin.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class TestBinding(private val root: FrameLayout) : ViewBinding {
    override fun getRoot() = root
}

open class TestActivity : MuffinBaseActivity<TestBinding>() {
    var mode = ActivityAnimationMode.SLIDE
    var bound = 0
    /**
     * Id 42 lets the fragment test add fragments straight into this root.
     */
    override fun getViewBinding(inflater: LayoutInflater, root: ViewGroup?) = TestBinding(FrameLayout(this).apply { id = 42 })
    override fun onViewBound(savedInstanceState: Bundle?) { bound++ }
    override fun getActivityAnimationMode() = mode
    override fun shouldHideNavigationBar() = true
    override fun getViewName() = "test"
}

class DefaultActivity : TestActivity() {
    override fun getActivityAnimationMode() = ActivityAnimationMode.SYSTEM_DEFAULT
    override fun shouldHideNavigationBar() = false
}

class TestFragment(private val progress: Boolean) : MuffinBaseFragment<TestBinding>() {
    val unbound = mutableListOf<Boolean>()
    override fun getViewBinding(inflater: LayoutInflater, root: ViewGroup?) =
        TestBinding(FrameLayout(requireContext()).apply { id = View.generateViewId(); addView(ProgressBar(context).apply { id = 7 }) })
    override fun onViewBound(savedInstanceState: Bundle?) = Unit
    /**
     * Records whether reading binding already fails when onViewUnbound runs; the test expects
     * true, so binding is cleared before this call.
     */
    override fun onViewUnbound() { unbound += runCatching { binding }.isFailure }
    override fun hasProgressBar() = progress
    override fun getProgressBarResId() = 7
    override fun getViewName() = "test"
    /**
     * Exposes the protected walk up the parent fragments to the test.
     */
    fun progress(show: Boolean) = showProgressBarParentRecursive(show)
}

@RunWith(RobolectricTestRunner::class)
class MuffinBaseScreensTest {
    /**
     * Only these two bits are compared, leaving other system UI flags free.
     */
    private val hideFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    @Test
    fun activityBindsAnimatesHidesTheNavigationBarWhileResumedAndOverlaysProgress() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(1, activity.bound)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertSame(activity.binding.root, content.getChildAt(0))
        assertEquals(android.R.anim.slide_in_left, shadowOf(activity).pendingTransitionEnterAnimationResourceId)

        val decor = activity.window.decorView
        assertEquals(hideFlags, decor.systemUiVisibility and hideFlags)
        // Cleared while resumed, the flags are set again within 4 s; cleared after pause, they
        // stay cleared for 8 s.
        decor.systemUiVisibility = 0
        settle(4_000)
        assertEquals(hideFlags, decor.systemUiVisibility and hideFlags)
        controller.pause()
        decor.systemUiVisibility = 0
        settle(8_000)
        assertEquals(0, decor.systemUiVisibility)
        controller.resume()
        assertEquals(hideFlags, decor.systemUiVisibility and hideFlags)

        activity.setProgressVisible(true)
        // A second show adds no second overlay: content holds the binding root plus exactly one
        // progress view.
        activity.setProgressVisible(true)
        settle(100)
        assertEquals(2, content.childCount)
        activity.setProgressVisible(false)
        settle(100)
        assertEquals(1, content.childCount)

        // NONE overrides the finish transition with no animation, hence 0; SYSTEM_DEFAULT never
        // overrides, so the shadow keeps its initial -1.
        activity.mode = MuffinBaseActivity.ActivityAnimationMode.NONE
        activity.finish()
        assertEquals(0, shadowOf(activity).pendingTransitionEnterAnimationResourceId)

        val plain = Robolectric.buildActivity(DefaultActivity::class.java).setup().get()
        plain.finish()
        assertEquals(-1, shadowOf(plain).pendingTransitionEnterAnimationResourceId)
        assertEquals(0, plain.window.decorView.systemUiVisibility and hideFlags)
    }

    @Test
    fun fragmentKeepsItsBindingWithItsViewAndShowsProgressUpItsParents() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val parent = TestFragment(progress = true)
        val middle = TestFragment(progress = false)
        val child = TestFragment(progress = false)
        activity.supportFragmentManager.commitNow { add(42, parent) }
        parent.childFragmentManager.commitNow { add(parent.binding.root.id, middle) }
        middle.childFragmentManager.commitNow { add(middle.binding.root.id, child) }

        fun TestFragment.bar() = binding.root.getChildAt(0)
        // Both bars start hidden: the child's request must show only the nearest ancestor that has
        // a progress bar, skipping middle.
        listOf(parent, middle).forEach { it.bar().visibility = View.GONE }
        child.progress(true)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(parent, middle).map { it.bar().visibility })
        child.progress(false)
        assertEquals(View.GONE, parent.bar().visibility)

        // Removing parent tears down all three views; child's onViewUnbound runs exactly once.
        activity.supportFragmentManager.commitNow { remove(parent) }
        assertEquals(listOf(true), child.unbound)
        assertThrows(IllegalStateException::class.java) { parent.binding }
    }
}
