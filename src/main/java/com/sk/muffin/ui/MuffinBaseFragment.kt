package com.sk.muffin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class MuffinBaseFragment<VB : ViewBinding>
    : Fragment(), ViewBindingProvider<VB>, RumTrackableView {

    private var _binding: VB? = null
    protected val baseActivity: MuffinBaseActivity<*>?
        get() = activity as? MuffinBaseActivity<*>

    /**
     * Readable only between onCreateView and onDestroyView, and only if getViewBinding returned a
     * binding; otherwise it throws.
     */
    override val binding: VB
        get() = _binding ?: error("invalid access to 'binding' property." +
                " ViewBindingProvider.getViewBinding() returns null or Fragment view has destroyed")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null binding falls back to Fragment's default view creation.
        return getBoundView(inflater, container)
            ?: super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onViewBound is skipped when no binding was created.
        if (_binding != null) {
            onViewBound(savedInstanceState)
        }
    }

    private fun getBoundView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val binding = getViewBinding(inflater, container)
        _binding = binding
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared before onViewUnbound runs, so overrides must not read binding there.
        _binding = null
        onViewUnbound()
    }

    override fun onViewUnbound() {
        // do nothing
    }

    /**
     * 각 화면 (fragment) 별로 하나씩 생성해주는 방식으로 사용
     *
     * 상속해서 오버라이드해서 true 로 바꿔서 사용
     */
    open fun hasProgressBar(): Boolean {
        return false
    }

    /**
     * Read only when hasProgressBar() returns true.
     */
    open fun getProgressBarResId(): Int? {
        return null
    }

    /**
     * 현재 fragment 부터 parent 방향으로 올라가면서
     * progress bar 를 가진 첫 MuffinBaseFragment 에 progress 표시를 설정함
     *
     * @param show true 면 progress view 를 보여주고 false 면 progress view 를 숨김
     */
    protected fun showProgressBarParentRecursive(show: Boolean) {
        var fragment: Fragment? = this
        while (fragment != null) {
            // The search stops at the first fragment whose hasProgressBar() is true, even if its
            // resource id or view is missing. No further parent is tried.
            if (fragment is MuffinBaseFragment<*> && fragment.hasProgressBar()) {
                fragment.getProgressBarResId()
                    ?.let { fragment.view?.findViewById<View>(it) }
                    ?.let { it.visibility = if (show) View.VISIBLE else View.GONE }
                return
            }
            fragment = fragment.parentFragment
        }
    }
}
