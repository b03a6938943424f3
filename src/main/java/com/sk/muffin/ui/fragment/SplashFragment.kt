/*
 * Runs the startup splash: on view creation it records the start time, observes the
 * activity-scoped app config and requests it. A config error shows a retry or close dialog, a
 * maintenance flag without a URL or an outdated app version shows a blocking dialog, and otherwise
 * the splash waits for the web layer's auth and load state or a 5 second timeout. Closing then
 * waits out the rest of MINIMUM_SPLASH_DELAY, notifies the client channel and the listener, and
 * removes the fragment. errorDialog suppresses further error dialogs while one is open, and
 * isSplashClosed makes closing run once.
 */
package com.sk.muffin.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Process
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.sk.muffin.BuildConfig
import com.sk.muffin.R
import com.sk.muffin.databinding.FragmentSplashBinding
import com.sk.muffin.ext.gotoPlayStore
import com.sk.muffin.ext.versionCompareTo
import com.sk.muffin.flutter.ClientMethodChannels
import com.sk.muffin.flutter.HostMethodChannels
import com.sk.muffin.network.exception.LocalNetworkException
import com.sk.muffin.network.exception.MuffinApiException
import com.sk.muffin.network.exception.MuffinServerException
import com.sk.muffin.ui.MuffinDialog
import com.sk.muffin.ui.RumTrackableView
import com.sk.muffin.ui.viewmodel.ConfigViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@AndroidEntryPoint
class SplashFragment : Hilt_SplashFragment<FragmentSplashBinding>() {

    @Inject
    lateinit var clientMethodChannels: ClientMethodChannels

    @Inject
    lateinit var hostMethodChannels: HostMethodChannels

    private val configViewModel by activityViewModels<ConfigViewModel>()

    /**
     * Both the load-state observer and the timeout call closeSplash, and a retried config can
     * start another wait, so this flag lets only the first call proceed.
     */
    private var isSplashClosed: Boolean = false

    private var errorDialog: Dialog? = null

    /**
     * Must be set before the delayed close runs, or it is not invoked.
     */
    private var splashClosedListener: (() -> Unit)? = null

    private var launchStartTimeMillis = 0L

    override fun getViewName() = RumTrackableView.ViewName.FRAGMENT_SPLASH.viewName

    override fun getViewBinding(inflater: LayoutInflater, root: ViewGroup?) =
        FragmentSplashBinding.inflate(inflater, root, false)

    override fun onViewBound(savedInstanceState: Bundle?) {
        initStartupSettings()
    }

    fun setOnSplashClosedListener(listener: () -> Unit) {
        splashClosedListener = listener
    }

    private fun initStartupSettings() {
        // Taken before the config request so that fetch time counts toward the minimum splash
        // time.
        launchStartTimeMillis = System.currentTimeMillis()
        observeEvents()
        configViewModel.requestConfig()
    }

    private fun observeEvents() {
        configViewModel.appConfigLiveData.observe(viewLifecycleOwner) { (config, error) ->
            if (error != null && errorDialog == null) {
                when (error) {
                    is MuffinApiException, is MuffinServerException -> { showServerErrorDialog() }
                    is LocalNetworkException -> { showNetworkErrorDialog() }
                    else -> { showErrorDialog(getString(R.string.network_unstable)) }
                }
                // An error result never reaches the config checks below.
                return@observe
            }

            val appConfig = config ?: return@observe
            val server = appConfig.muffin.server
            val app = appConfig.muffin.app

            when {
                // A maintenance flag with a non-empty URL is not handled here and falls through to
                // the version check.
                server.isMaintenance && server.maintenanceUrl.isEmpty() -> {
                    showErrorDialog(server.maintenanceMessage)
                }
                // Only a result of exactly -1 when comparing the installed version with
                // requireVersion forces the update.
                BuildConfig.VERSION_NAME.versionCompareTo(app.requireVersion) == -1 -> {
                    showForceUpdateDialog()
                }
                else -> {
                    // The remaining delay is computed when the callback runs, e.g. 1000 ms after
                    // launch gives max(2500 - 1000, 0) = 1500 ms, and 3000 ms gives 0.
                    waitForMuffinWebInitialLoad {
                        closeSplash(
                            maxOf(MINIMUM_SPLASH_DELAY - (System.currentTimeMillis() - launchStartTimeMillis), 0)
                        )
                    }
                }
            }
        }
    }

    /**
     * Observe load state of Muffin web to close splash automatically.
     */
    private fun waitForMuffinWebInitialLoad(runAfterLoaded: () -> Unit) {
        // Ready when auth is false, or when auth is true and the second part of the web load state
        // is STOPPED; a null auth value yields false.
        combine(hostMethodChannels.authValidatedStateFlow, hostMethodChannels.webLoadStateFlow) { authValidated, webLoadState ->
            authValidated == false || authValidated == true && webLoadState.second == HostMethodChannels.WebLoadState.STOPPED
        }.asLiveData().observe(viewLifecycleOwner) {
            // This can fire repeatedly as either flow changes; closeSplash ignores calls after the
            // first.
            if (it) { runAfterLoaded() }
        }

        // closing splash on timeout
        viewLifecycleOwner.lifecycleScope.launch {
            // Bound to the view lifecycle, so the timeout is cancelled if the view is destroyed
            // first.
            delay(5_000)
            runAfterLoaded()
        }
    }

    private fun closeSplash(delayMillis: Long = 0) {
        if (isSplashClosed) return
        isSplashClosed = true

        // If the view is destroyed during the delay, none of the steps below run.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(delayMillis)

            // The channel is notified first, then the listener, and only then is the fragment
            // removed.
            clientMethodChannels.onSplashFinished()

            splashClosedListener?.invoke()

            parentFragmentManager.beginTransaction().apply {
                remove(this@SplashFragment)
                // Lets removal go ahead even after the activity state has been saved.
                commitAllowingStateLoss()
            }
        }
    }

    private fun killAppSilently() {
        activity?.finish()

        // The kill runs outside the fragment's scope so it still happens after the activity
        // finishes and the view is torn down.
        GlobalScope.launch { // not depending fragment's scope
            delay(500)
            Process.killProcess(Process.myPid())
        }
    }

    private fun showForceUpdateDialog() {
        // Without a context no dialog is shown and errorDialog keeps its value.
        val context = context ?: return
        // No negative button and no process kill, so the app stays open behind this dialog.
        errorDialog = MuffinDialog(
            context,
            null,
            getString(R.string.not_latest_require_version_title),
            positiveButton = getString(R.string.update) to { activity?.gotoPlayStore() },
            negativeButton = null
        ).apply {
            // Clearing the field lets a later error open a new dialog.
            setOnDismissListener { errorDialog = null }
            show()
        }
    }

    private fun showErrorDialog(message: String) {
        val context = context ?: return
        errorDialog = MuffinDialog(
            context,
            null,
            message,
            positiveButton = getString(R.string.close) to { dialog -> dialog.dismiss(); killAppSilently() },
            negativeButton = null
        ).apply {
            setOnDismissListener { errorDialog = null }
            show()
        }
    }

    private fun showServerErrorDialog() {
        val context = context ?: return
        errorDialog = MuffinDialog(
            context,
            null,
            getString(R.string.server_response_error_message_retry),
            positiveButton = getString(R.string.retry) to { dialog -> dialog.dismiss(); configViewModel.requestConfig() },
            negativeButton = getString(R.string.cancel) to { dialog -> dialog.dismiss(); killAppSilently() }
        ).apply {
            setOnDismissListener { errorDialog = null }
            show()
        }
    }

    /**
     * Same buttons as the server error dialog with the network message, passed by position rather
     * than by name.
     */
    private fun showNetworkErrorDialog() {
        val context = context ?: return
        errorDialog = MuffinDialog(
            context,
            null,
            getString(R.string.network_unstable),
            getString(R.string.retry) to { dialog -> dialog.dismiss(); configViewModel.requestConfig() },
            getString(R.string.cancel) to { dialog -> dialog.dismiss(); killAppSilently() }
        ).apply {
            setOnDismissListener { errorDialog = null }
            show()
        }
    }

    companion object {
        /**
         * Minimum total time in milliseconds from initStartupSettings to removal of the splash.
         */
        private const val MINIMUM_SPLASH_DELAY = 2500L
    }

}
