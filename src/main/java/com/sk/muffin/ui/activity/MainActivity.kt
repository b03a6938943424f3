/*
 * Hosts the app's navigation graph in a fragment container and can cover it with a splash fragment
 * until an app config is available. Incoming links take one of two paths: links with the "muffin"
 * scheme go straight to the NavController, and any other link goes to Firebase Dynamic Links,
 * whose "appLink" query parameter is then relaunched as a VIEW intent. An NFC manager is created
 * only when the device has an NFC adapter, and it follows the activity's resume, pause and destroy
 * calls. Activity results are passed down to an embedded Flutter fragment.
 */
package com.sk.muffin.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.sk.muffin.R
import com.sk.muffin.databinding.ActivityMainBinding
import com.sk.muffin.ext.gone
import com.sk.muffin.ext.requestFullScreen
import com.sk.muffin.ext.setStatusBarLight
import com.sk.muffin.ext.visible
import com.sk.muffin.flutter.nfc.MuffinEVMPManager
import com.sk.muffin.gps.GpsManager
import com.sk.muffin.service.MuffinNotificationService
import com.sk.muffin.ui.RumTrackableView
import com.sk.muffin.ui.fragment.FlutterContainerFragment
import com.sk.muffin.ui.fragment.SplashFragment
import com.sk.muffin.ui.viewmodel.ConfigViewModel
import com.sk.muffin.util.Permissions
import dagger.hilt.android.AndroidEntryPoint
import io.flutter.embedding.android.FlutterFragment
import timber.log.Timber

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity<ActivityMainBinding>() {

    private val configViewModel: ConfigViewModel by viewModels()
    /**
     * Stays null on devices without an NFC adapter, so every lifecycle call on it uses a safe
     * call.
     */
    var muffinEVMPManager: MuffinEVMPManager? = null

    /**
     * Pairs the two location runtime permissions with a custom "gps_setting" step: checkGpsSetting
     * supplies an optional resolution request, the lambda reports whether location settings are
     * already on, and the contract launches the resolution.
     */
    val locationPermission = Permissions(
        this,
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ),
        arrayOf(
            Permissions.CustomPermission(
                "gps_setting",
                ::checkGpsSetting,
                { GpsManager.isLocationSettingEnabled() },
                ActivityResultContracts.StartIntentSenderForResult()
            )
        )
    )

    val storagePermission = Permissions(
        this,
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ),
        emptyArray()
    )

    val notificationPermission = Permissions(
        this,
        arrayOf(
            Manifest.permission.POST_NOTIFICATIONS
        ),
        emptyArray()
    )

    /**
     * Looked up again on each access rather than cached, so it needs the binding to be inflated
     * first.
     */
    val navController: NavController
        get() {
            val navHostFragment =
                binding.muffinMainFragmentContainer.getFragment<NavHostFragment>()
            return navHostFragment.navController
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that the theme applies to the window and views created
        // during it.
        setTheme(R.style.Theme_MuffinNormal)
        super.onCreate(savedInstanceState)
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            muffinEVMPManager = MuffinEVMPManager(this)
        }
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
        MuffinNotificationService.initialize(this)
        // Covers the launching intent; later intents arrive through onNewIntent.
        handleDynamicDeepLink()
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        root: ViewGroup?
    ): ActivityMainBinding = ActivityMainBinding.inflate(inflater)

    override fun onViewBound(savedInstanceState: Bundle?) {
        window.requestFullScreen()
        window.setStatusBarLight(true)
        showSplashIfNeeded()
        debugFragmentStack()
    }

    override fun getViewName(): String = RumTrackableView.ViewName.ACTIVITY_MAIN.viewName

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Needed because handleDynamicDeepLink reads the activity's intent, which would otherwise
        // still be the launching one.
        setIntent(intent)
        Timber.d("MainActivity onNewIntent handle deep link : ${intent?.data}")

        if (intent?.data?.scheme == "muffin") {
            navController.handleDeepLink(intent)
        } else {
            handleDynamicDeepLink()
        }
    }

    override fun onResume() {
        super.onResume()
        muffinEVMPManager?.onResume()
        // GoogleApi 이용가능성을 주기적으로 체크
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
    }

    override fun onPause() {
        super.onPause()
        muffinEVMPManager?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        muffinEVMPManager?.destroy()
    }

    private fun handleDynamicDeepLink() {
        // Guards the path from onCreate, which calls this method without first checking the
        // scheme.
        if (intent.data?.scheme == "muffin") return
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                Timber.d("dynamicLinks received uri : ${pendingDynamicLinkData?.link}")
                if (pendingDynamicLinkData != null) {
                    // If the data, the link or the "appLink" parameter is null, nothing happens,
                    // and a failed lookup is only logged.
                    pendingDynamicLinkData.link?.let { pendingDeepLink ->
                        pendingDeepLink.getQueryParameter("appLink")?.let {
                            // Re-dispatches the appLink value as a VIEW intent, so the system
                            // chooses which component handles it.
                            val toMainIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                            toMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(toMainIntent)
                        }
                    }
                }
            }
            .addOnFailureListener(this) { e ->
                Timber.d("dynamicLinks handle error : $e")
            }
    }

    private fun showSplashIfNeeded() {
        // A config that is already loaded skips the splash, for example when the view model
        // outlives a recreation.
        if (configViewModel.appConfig != null) {
            return
        }
        val splashFragment = SplashFragment()

        binding.splashContainer.visible()

        // Shrinks the navigation container to 1x1 instead of hiding it, so it stays in the layout
        // behind the splash.
        binding.muffinMainFragmentContainer.layoutParams = binding.muffinMainFragmentContainer.layoutParams.apply {
            this.width = 1
            this.height = 1
        }

        // Undoes both changes made above: it restores the full size and hides the splash
        // container.
        splashFragment.setOnSplashClosedListener {
            binding.muffinMainFragmentContainer.layoutParams = binding.muffinMainFragmentContainer.layoutParams.apply {
                this.width = ViewGroup.LayoutParams.MATCH_PARENT
                this.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            binding.splashContainer.gone()
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.splashContainer, splashFragment)
        transaction.commit()
    }

    /**
     * Calls the callback exactly once: with null when the settings are satisfied, when the failure
     * is not RESOLUTION_REQUIRED, or when no intent sender exists; otherwise with a request that
     * wraps the resolution.
     */
    fun checkGpsSetting(callback: (IntentSenderRequest?) -> Unit) {
        GpsManager.getLocationSettingTask().addOnSuccessListener {
            callback(null)
        }.addOnFailureListener { e ->
            if ((e as? ApiException)?.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                val rae = e as? ResolvableApiException
                rae?.resolution?.intentSender?.let {
                    callback(IntentSenderRequest.Builder(it).build())
                } ?: callback(null)
            } else callback(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Looks for the first FlutterContainerFragment among the nav host's children and then for
        // its FlutterFragment child; if either is missing, the result is dropped.
        val fragment = binding.muffinMainFragmentContainer.getFragment<NavHostFragment>()
            .childFragmentManager
            .fragments.firstNotNullOfOrNull { it as? FlutterContainerFragment }

        val flutterFragment = fragment?.childFragmentManager?.fragments?.firstNotNullOfOrNull { it as? FlutterFragment }
        flutterFragment?.onActivityResult(requestCode, resultCode, data)
    }

    private fun debugFragmentStack() {}
}
