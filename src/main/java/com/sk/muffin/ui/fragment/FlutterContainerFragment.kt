/*
 * Hosts a Flutter screen in a child fragment once the app config allows it, and passes the launch
 * deep link into Flutter. Each config emission from the activity-scoped ConfigViewModel is checked
 * for maintenance and a minimum app version. When both checks pass and no child fragment exists
 * yet, a FlutterFragment on the cached engine is placed in R.id.container. The deep link is then
 * routed through ClientMethodChannels, and /web routes first wait on state flows from
 * HostMethodChannels.
 */
package com.sk.muffin.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.sk.muffin.BuildConfig
import com.sk.muffin.R
import com.sk.muffin.databinding.FragmentFlutterContainerBinding
import com.sk.muffin.ext.versionCompareTo
import com.sk.muffin.flutter.ClientMethodChannels
import com.sk.muffin.flutter.Flutters
import com.sk.muffin.flutter.HostMethodChannels
import com.sk.muffin.ui.RumTrackableView
import com.sk.muffin.ui.viewmodel.ConfigViewModel
import dagger.hilt.android.AndroidEntryPoint
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import javax.inject.Inject
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint
class FlutterContainerFragment :
    Hilt_FlutterContainerFragment<FragmentFlutterContainerBinding>(),
    RumTrackableView {

    override fun getViewName(): String = RumTrackableView.ViewName.FRAGMENT_FLUTTER_CONTAINER.viewName

    override fun getViewBinding(inflater: LayoutInflater, root: ViewGroup?): FragmentFlutterContainerBinding =
        FragmentFlutterContainerBinding.inflate(inflater, root, false)

    /**
     * data
     */
    private val navArgs: FlutterContainerFragmentArgs by navArgs()

    /**
     * components
     */
    @Inject
    lateinit var clientMethodChannels: ClientMethodChannels

    @Inject
    lateinit var hostMethodChannels: HostMethodChannels

    /**
     * view model
     */
    private val configViewModel: ConfigViewModel by activityViewModels()

    override fun onViewBound(savedInstanceState: Bundle?) {
        initFlutter()
    }

    private fun initFlutter() {
        val configLiveData = configViewModel.appConfigLiveData
        configLiveData.observe(viewLifecycleOwner) {
            // A config whose first element is null is ignored until a later emission carries one.
            val config = it.first ?: return@observe
            // Maintenance only blocks Flutter when the server flags it and gives no maintenance
            // URL.
            val isMaintenance = config.muffin.server.isMaintenance && config.muffin.server.maintenanceUrl.isEmpty()
            // Flutter is shown only when this app version is at or above the config's required version.
            if (!isMaintenance && BuildConfig.VERSION_NAME.versionCompareTo(config.muffin.app.requireVersion) >= 0) {
                childFragmentManager.commit {
                    // Config can emit many times, so this guard adds the Flutter fragment and
                    // handles the deep link only on the first passing emission.
                    if (childFragmentManager.fragments.isEmpty()) {
                        createFlutterFragment().apply {
                            if (view?.parent != null) {
                                (view?.parent as? ViewGroup)?.removeAllViews()
                            }
                        }.also {
                            replace(R.id.container, it)
                        }
                        // Routing runs in the same block as the first add, so a deep link is sent
                        // at most once per view.
                        handleDeepLink()
                    }
                }
            }
        }
    }

    private fun createFlutterFragment(): FlutterFragment {
        // Builds on the engine already stored in the cache under DEFAULT_ENGINE_CACHE_NAME instead
        // of starting a new one.
        return FlutterFragment
            .withCachedEngine(Flutters.DEFAULT_ENGINE_CACHE_NAME)
            .renderMode(RenderMode.surface)
            .transparencyMode(TransparencyMode.opaque)
            .shouldAutomaticallyHandleOnBackPressed(true)
            .build()
    }

    /**
     * Hands a deep link whose path starts with /flutter to Flutter. A /web route waits until auth
     * is validated and the web page has loaded.
     */
    private fun handleDeepLink() {
        val deepLink = activity?.intent?.data
        if (deepLink?.path?.startsWith("/flutter") == true) {
            // For example, path "/flutter/web/home" with query "a=1" gives "/web/home?a=1".
            // Without a query it gives just "/web/home", because listOfNotNull drops the null
            // query.
            val routeAndArgument = listOfNotNull(deepLink.path?.replaceFirst("/flutter", ""), deepLink.query).joinToString("?")
            Timber.d("FlutterContainerFragment handle deep link : $routeAndArgument")
            viewLifecycleOwner.lifecycleScope.launch {
                if (routeAndArgument.startsWith("/web", true)) {
                    // Emits true once auth is validated and the web page has stopped loading, or
                    // once the home page has already loaded before.
                    hostMethodChannels.authValidatedStateFlow
                        .combine(hostMethodChannels.webLoadStateFlow) { a, b ->
                            a == true && (b.second == HostMethodChannels.WebLoadState.STOPPED || isWebHomePageInitialLoaded)
                        }.asLiveData().apply {
                            observe(viewLifecycleOwner) {
                                if (it) {
                                    // Recorded so later /web routing no longer waits for a STOPPED
                                    // load state.
                                    isWebHomePageInitialLoaded = true
                                    clientMethodChannels.navigateRoute(routeAndArgument)
                                    // Dropping the observer makes the route navigate once, even if
                                    // the combined flow emits true again.
                                    removeObservers(viewLifecycleOwner)
                                }
                            }
                        }
                } else {
                    clientMethodChannels.navigateRoute(routeAndArgument)
                }
            }
        }
    }

    /**
     * Starts false and is only set to true; nothing in this class resets it.
     */
    private var isWebHomePageInitialLoaded = false

}
