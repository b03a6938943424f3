/*
 * Base activity whose onCreate sets the status bar from the theme and applies the open transition.
 * It then inflates a progress overlay and asks the subclass for a ViewBinding, making its root the
 * content view and calling onViewBound. getActivityAnimationMode picks both the open transition
 * and the close transition used in finish. When shouldHideNavigationBar is true, onResume starts a
 * loop that hides the navigation bar every 4 seconds, and onPause cancels it.
 */
package com.sk.muffin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.sk.muffin.R
import com.sk.muffin.ext.hideNavigationBar
import com.sk.muffin.ext.isDarkThemeOn
import com.sk.muffin.ext.setStatusBarLight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class MuffinBaseActivity<VB : ViewBinding>
    : AppCompatActivity(), ViewBindingProvider<VB>, RumTrackableView {

    /**
     * Assigned only when getViewBinding returns non-null; reading binding before onCreate, or
     * after a null return, throws UninitializedPropertyAccessException.
     */
    private lateinit var _binding: VB
    /**
     * Null until onCreate, so setProgressVisible calls made earlier do nothing.
     */
    private var progressView: View? = null

    /**
     * navigation bar 자동 숨김 Job (shouldHideNavigationBar 가 true 고 onResume 일 경우만 실행)
     */
    private var hideNavigationBarJob: Job? = null

    override val binding: VB
        get() = _binding

    /**
     * overrideAnimation never passes the SYSTEM_DEFAULT values; NONE passes 0 for both, which
     * tells the platform to use no animation.
     */
    enum class ActivityAnimationMode(
        val openInAnimation: Int,
        val openOutAnimation: Int,
        val closeInAnimation: Int,
        val closeOutAnimation: Int
    ) {
        // 안드로이드 플랫폼 디폴트 (플랫폼의 Activity Open/Close 에니메이션 설정 따름)
        SYSTEM_DEFAULT(
            openInAnimation = -1,
            openOutAnimation = -1,
            closeInAnimation = -1,
            closeOutAnimation = -1
        ),

        // 애니메이션 없음
        NONE(
            openInAnimation = 0,
            openOutAnimation = 0,
            closeInAnimation = 0,
            closeOutAnimation = 0
        ),

        // 좌/우 슬라이드
        SLIDE(
            openInAnimation = android.R.anim.slide_in_left,
            openOutAnimation = android.R.anim.slide_out_right,
            closeInAnimation = android.R.anim.slide_in_left,
            closeOutAnimation = android.R.anim.slide_out_right,
        )

        ;
    }

    protected open fun getActivityAnimationMode(): ActivityAnimationMode {
        return ActivityAnimationMode.SYSTEM_DEFAULT
    }

    /**
     * navigation bar 자동 숨김 기능 사용 유무
     * true 시 onResume 에서 4초 간격으로 navigation bar 를 반복해서 숨김
     * onPause 인 경우는 취소
     */
    protected open fun shouldHideNavigationBar(): Boolean {
        return false
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setStatusBarLight(!isDarkThemeOn())
        super.onCreate(savedInstanceState)

        // setContentView 보다 먼저 애니메이션 override 를 실행
        overrideAnimation(true)

        // Inflated without a parent, so it gets its MATCH_PARENT size only when setProgressVisible
        // adds it.
        progressView = LayoutInflater.from(this).inflate(R.layout.view_progress, null, false)

        bindView(savedInstanceState)
    }

    private fun bindView(savedInstanceState: Bundle?) {
        val inflater = LayoutInflater.from(this)
        // A null result skips setContentView and onViewBound, leaving _binding unset.
        val binding = getViewBinding(inflater, null)

        if (binding != null) {
            _binding = binding
            setContentView(binding.root)
            onViewBound(savedInstanceState)
        }
    }

    @CallSuper
    override fun onResume() {
        super.onResume()

        if (shouldHideNavigationBar()) {
            // Cancelling first keeps repeated onResume calls from running two loops at once.
            hideNavigationBarJob?.cancel()
            // The loop runs until it is cancelled in onPause, or until lifecycleScope is cancelled
            // when the activity is destroyed.
            hideNavigationBarJob = lifecycleScope.launch {
                while(true) {
                    this@MuffinBaseActivity.hideNavigationBar()
                    delay(4000L)
                }
            }
        }
    }

    @CallSuper
    override fun onPause() {
        super.onPause()

        // Reads the flag again, so the job is cancelled here only if shouldHideNavigationBar still
        // returns true.
        if (shouldHideNavigationBar()) {
            hideNavigationBarJob?.cancel()
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the close pair from getActivityAnimationMode applies to
        // this exit.
        overrideAnimation(false)
    }

    override fun onViewUnbound() {
        // do nothing
    }

    private fun overrideAnimation(isOpen: Boolean) {
        val animationMode = getActivityAnimationMode()
        // For example, SLIDE on open passes slide_in_left and slide_out_right; SYSTEM_DEFAULT
        // makes no call and leaves the platform transition.
        if (animationMode != ActivityAnimationMode.SYSTEM_DEFAULT) {
            if (isOpen) {
                overridePendingTransition(animationMode.openInAnimation, animationMode.openOutAnimation)
            } else {
                overridePendingTransition(animationMode.closeInAnimation, animationMode.closeOutAnimation)
            }
        }
    }

    /**
     * 프로그래스 표시
     *
     * setProgressVisible(true)
     *
     * // ... some code process
     *
     * setProgressVisible(false)
     */
    fun setProgressVisible(isVisible: Boolean) = lifecycleScope.launch(Dispatchers.Main) {
        // Runs on the main thread; the overlay goes into the content frame after the bound layout,
        // so it is drawn on top of it.
        val parent = findViewById<ViewGroup?>(android.R.id.content)
        val progressView = progressView ?: return@launch

        if (parent != null) {
            runCatching {
                if (isVisible) {
                    // addView would throw for a view that already has a parent, so a second show
                    // call is skipped; hiding a view that is not attached does nothing.
                    if (progressView.parent == null) {
                        parent.addView(progressView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                } else {
                    parent.removeView(progressView)
                }
            }
        }
    }
}
