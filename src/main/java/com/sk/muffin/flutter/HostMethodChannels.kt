/*
 * Connects a Flutter engine to the Android host. registerChannels installs one MethodChannel
 * handler per feature area, and every channel name sits under a shared prefix. Each handler turns
 * the incoming method string into a private enum entry via from() and replies notImplemented when
 * no entry matches. Many calls are answered at once from host state, while config, URL,
 * permission, intent-scheme, card and login calls reply later from a coroutine, a LiveData
 * observer or an SDK callback, so the Dart future stays pending until then. Web-load and
 * auth-validation notices travel the other way, into two StateFlows that host code can collect.
 */
package com.sk.muffin.flutter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.util.Log
import android.widget.Toast
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.sk.muffin.MuffinApplication
import com.sk.muffin.ext.setSecureMode
import com.sk.muffin.network.interceptors.DeviceInfoHeaderInterceptor
import com.sk.muffin.repository.config.ConfigRepository
import com.sk.muffin.ui.activity.DeepLinkActivity
import com.sk.muffin.ui.activity.MainActivity
import com.sk.muffin.util.LauncherConnector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Android Host와 Flutter 간에 통신을 위한 메소드를 정의한다.
 *
 * 함수를 추가할 때는 [registerChannels] 함수에 메소드 추가 처리를, [Companion] 오브젝트에 채널 이름을 추가해 달라.
 */
@Suppress("unused", "UNUSED_PARAMETER")
class HostMethodChannels(internal val context: Context, internal val configRepository: ConfigRepository) {

    /**
     * FlutterChannel 등록
     */
    fun registerChannels(engine: FlutterEngine) {
        // Each provide call binds a handler to one channel name on this engine's messenger.
        // Calling registerChannels again on the same engine replaces those handlers rather than
        // adding second ones.
        provideConfigChannels(engine)
        provideNetworkChannels(engine)
        provideNavigationChannels(engine)
        providePermissionChannels(engine)
        provideSecureChannels(engine)
        provideNotificationChannels(engine)
        provideLogChannels(engine)
        provideUiChannels(engine)
        provideIntentChannels(engine)
        provideEvmpChannels(engine)
        provideAuthChannels(engine)
    }

    private fun provideConfigChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_CONFIG).setMethodCallHandler { call, result ->
            when (ConfigMethod.from(call.method)) {
                ConfigMethod.GET_APP_CONFIG -> {
                    // The reply is held back until the config has been fetched at least once. If
                    // that never happens, the call never completes. The job cancels itself after
                    // replying.
                    MainScope().launch(SupervisorJob()) {
                        withContext(Dispatchers.Main) {
                            // Skips values without a config; the first config is sent as JSON.
                            ConfigObserver(this@HostMethodChannels, result).observe()
                        }
                    }
                }
                // Answered synchronously with whatever LauncherConnector holds at the moment of
                // the call, with no waiting for config.
                ConfigMethod.GET_LAUNCHER_APP_SCHEME_URL -> result.success(LauncherConnector.launcherAppSchemeUrl)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Holds the most recent web page load notice from Dart as a pair of page URI and load phase,
     * written only by the ON_WEB_LOAD branch below.
     */
    private val _webLoadStateFlow: MutableStateFlow<Pair<Uri, WebLoadState>> =
        MutableStateFlow(Uri.parse("") to WebLoadState.STARTED)
    /**
     * Read-only view for host code. Collectors get the current pair first and then each distinct
     * later pair.
     */
    var webLoadStateFlow: StateFlow<Pair<Uri, WebLoadState>> = _webLoadStateFlow

    private fun provideNetworkChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_NETWORK).setMethodCallHandler { call, result ->

            when (NetworkMethod.from(call.method)) {
                NetworkMethod.GET_HOST_CUSTOM_HEADER_MAP -> {
                    // Replies with the interceptor's device header map as it stands now, so Dart
                    // can attach the same headers to its own requests.
                    result.success(DeviceInfoHeaderInterceptor.deviceHeaderInfoMap)
                }

                NetworkMethod.GET_MUFFIN_WEB_HOME_URL -> {
                    MainScope().launch(SupervisorJob()) {
                        withContext(Dispatchers.Main) {
                            // The reply is left to NetworkConfigCollector, which is invoked as a
                            // function with this instance and the pending result.
                            NetworkConfigCollector(this@HostMethodChannels, result)()
                        }
                    }
                }
                NetworkMethod.GET_MUFFIN_WEB_GATE_URL -> {
                    MainScope().launch(SupervisorJob()) {
                        withContext(Dispatchers.Main) {
                            // Same pattern as the home URL branch, with NetworkGateCollector
                            // owning the reply.
                            NetworkGateCollector(this@HostMethodChannels, result)()
                        }
                    }
                }
                // Both notices share one branch, and the method name is matched a second time
                // below to choose the phase.
                NetworkMethod.ON_WEB_LOAD_STARTED, NetworkMethod.ON_WEB_LOAD_STOPPED -> {

                    val url = (call.arguments as? String) ?: return@setMethodCallHandler
                    // tryEmit on a MutableStateFlow always succeeds, but an equal value is
                    // conflated. Two onWebLoadStarted calls for the same URL in a row therefore
                    // notify collectors once, while STARTED then STOPPED for that URL notifies
                    // twice.
                    _webLoadStateFlow.tryEmit(
                        Uri.parse(url) to when (NetworkMethod.from(call.method)) {
                            NetworkMethod.ON_WEB_LOAD_STARTED -> WebLoadState.STARTED
                            else -> WebLoadState.STOPPED
                        }
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun provideNavigationChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_NAVIGATION).setMethodCallHandler { call, result ->
            when (NavigationMethod.from(call.method)) {
                NavigationMethod.DEEP_LINK -> {
                    runCatching {
                        (call.arguments as? String)?.let { url ->
                            Intent(context, DeepLinkActivity::class.java).apply {
                                // Needed because context is not required to be an Activity, and
                                // starting an activity from a non-Activity context requires a new
                                // task.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                data = Uri.parse(url)
                            }.run(context::startActivity)
                        }
                    }.onFailure {
                        // A malformed URL or a missing target activity is only logged at debug
                        // level, and Dart still receives success on the next line.
                        Timber.d("${HostMethodChannels::class.simpleName} deeplink failed : $it")
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun providePermissionChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_PERMISSION).setMethodCallHandler { call, result ->

            val foregroundActivity =
                MuffinApplication.foregroundActivity as? MainActivity ?: run {
                    // The foreground check runs before the method is matched, so even an unknown
                    // method name gets this error instead of notImplemented when MainActivity is
                    // not in front.
                    result.error("", "not found foreground activity", null)
                    return@setMethodCallHandler
                }

            val permissions = when (PermissionMethod.from(call.method)) {
                PermissionMethod.REQUEST_LOCATION_PERMISSION -> foregroundActivity.locationPermission
                PermissionMethod.REQUEST_STORAGE_PERMISSION -> foregroundActivity.storagePermission
                PermissionMethod.REQUEST_NOTIFICATION_PERMISSION -> foregroundActivity.notificationPermission
                else -> {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }

            // Every permission in the group is already granted, so Dart gets true without any
            // system dialog.
            if (permissions.deniedPermissions.isEmpty()) {
                result.success(true)
                return@setMethodCallHandler
            }

            // The request is started first and the observer is attached afterwards, and the
            // observer is bound to the activity's lifecycle.
            permissions.requestPermission()
            permissions.resultLiveData.observe(foregroundActivity) {
                // 첫번째 Observer처리만 (모든 권한에 대해 허용되어야 함)
                permissions.resultLiveData.removeObservers(foregroundActivity)
                // Only the first entry of the result map is reported, so for a multi-permission
                // group the reply reflects a single permission's value.
                when (val permissionResult = it.values.firstOrNull()) {
                    null -> {
                        // 권한 체크 불필요
                        result.success(true)
                    }
                    else -> {
                        // 권한 체크 결과
                        result.success(permissionResult)
                    }
                }
            }
        }
    }

    private fun provideSecureChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_SECURE).setMethodCallHandler { call, result ->
            when (SecureMethod.from(call.method)) {
                SecureMethod.SET_SCREEN_SECURE -> {

                    Timber.d("screen secure mode changed to ${call.arguments}")
                    (call.arguments as? Boolean)?.let { value ->
                        MuffinApplication.foregroundActivity?.window?.setSecureMode(value)
                    }
                    // Replies success even when the argument is not a Boolean or no activity is in
                    // front, in which case no window flag changes.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun provideNotificationChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_NOTIFICATION).setMethodCallHandler { call, result ->
            when (NotificationMethod.from(call.method)) {
                NotificationMethod.ON_NOTIFICATION_COUNT_CHANGED -> {
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun provideLogChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_LOG).setMethodCallHandler { call, result ->
            when (LogMethod.from(call.method)) {
                // Messages go through Timber at INFO priority, so they appear only where a Timber
                // tree is planted. Non-String arguments are dropped silently.
                LogMethod.WRITE_LOG -> {
                    (call.arguments as? String)?.let { message ->
                        Timber.log(Log.INFO, message)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun provideUiChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_UI).setMethodCallHandler { call, result ->
            when (UiMethod.from(call.method)) {
                UiMethod.SHOW_TOAST -> {
                    (call.arguments as? String)?.let {
                        // The toast is posted to the main dispatcher, so Dart's success reply on
                        // the next line can arrive before the toast is shown.
                        MainScope().launch {
                            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun provideIntentChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_INTENT).setMethodCallHandler { call, result ->
            when (IntentMethod.from(call.method)) {
                IntentMethod.HANDLE_INTENT_SCHEME -> {
                    (call.arguments as? String)?.let { url ->
                        MainScope().launch {
                            withContext(Dispatchers.Main) {
                                val isHandled = runCatching {
                                    // URI_INTENT_SCHEME parses intent: URIs into action, data,
                                    // extras and so on. A parse error or a start failure is caught
                                    // by runCatching and reported to Dart as false.
                                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                        // 웹에서 전달된 intent 스킴이므로 브라우저에서 호출 가능한 대상만 실행한다
                                        addCategory(Intent.CATEGORY_BROWSABLE)
                                        // Clearing the explicit component and selector leaves
                                        // resolution to the parsed action, data and categories, so
                                        // the web page cannot name a specific target class.
                                        component = null
                                        selector = null
                                    }
                                    // With no activity in front, nothing is launched and Dart
                                    // receives false.
                                    MuffinApplication.foregroundActivity?.let { activity ->
                                        activity.startActivity(intent)
                                        true
                                    } ?: false
                                }.getOrDefault(false)
                                result.success(isHandled)
                            }
                        }
                    }
                }

                IntentMethod.IS_APP_INSTALLED -> {
                    // Dart sends a list whose first element is the package name. An empty list, a
                    // non-list or a non-String element all yield null and so false.
                    val id = (call.arguments as? ArrayList<*>)?.getOrNull(0) as? String
                    runCatching {
                        if (id == null) {
                            false
                        } else {
                            // getPackageInfo throws when the package is not installed, and
                            // runCatching turns that into false. An installed package reaches
                            // true.
                            context.packageManager.getPackageInfo(id, 0)
                            true
                        }
                    }.getOrDefault(false).let(result::success)
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun provideEvmpChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_EVMP_NFC_TAG).setMethodCallHandler { call, result ->
            when (EvmpMethod.from(call.method)) {
                EvmpMethod.INIT_CARD_STATE -> {
                    // The card data argument is optional here, and a non-String value arrives as
                    // null. The reply is left to evmpInitCard, running on the IO dispatcher.
                    val data = call.arguments as? String
                    MainScope().launch {
                        withContext(Dispatchers.IO) {
                            evmpInitCard(data, result)
                        }
                    }
                }

                EvmpMethod.REGISTER_CARD -> {
                    MainScope().launch {
                        withContext(Dispatchers.IO) {
                            // Takes no argument from Dart, and the reply is owned by
                            // evmpRegisterCard on the IO dispatcher.
                            evmpRegisterCard(result)
                        }
                    }
                }
                EvmpMethod.USE_CARD -> {
                    // Unlike initCardState, this cast is non-null, and evmpUseCard runs on
                    // MainScope's main dispatcher rather than IO.
                    val data = call.arguments as String
                    MainScope().launch {
                        evmpUseCard(data, result)
                    }
                }

                EvmpMethod.IS_NFC_AVAILABLE -> {
                    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
                    // getDefaultAdapter returns null on devices without NFC hardware, so
                    // availability says nothing about whether NFC is switched on.
                    result.success(nfcAdapter != null)
                }
                EvmpMethod.IS_NFC_ENABLED -> {
                    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
                    // Both a missing adapter and a disabled adapter report false.
                    result.success(nfcAdapter?.isEnabled == true)
                }
                EvmpMethod.GOTO_NFC_SETTING -> {
                    MainScope().launch {
                        withContext(Dispatchers.IO) {
                            // The reply is left to evmpNfcSettings, on the IO dispatcher.
                            evmpNfcSettings(result)
                        }
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun provideAuthChannels(engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor, CHANNEL_AUTH).setMethodCallHandler { call, result ->
            when (AuthMethod.from(call.method)) {
                AuthMethod.LOGIN_WITH_NAVER -> {
                    MuffinApplication.foregroundActivity?.let {
                        // Login runs against the foreground activity, and the SDK reports through
                        // exactly one of the three callbacks below.
                        NaverIdLoginSDK.authenticate(it, object : OAuthLoginCallback {
                            override fun onError(errorCode: Int, message: String) {
                                // Errors and HTTP failures both reach Dart as null rather than as
                                // a channel error, so Dart only sees "no token".
                                result.success(null)
                            }

                            override fun onFailure(httpStatus: Int, message: String) {
                                result.success(null)
                            }

                            override fun onSuccess() {
                                // getAccessToken is wrapped so that an exception after a
                                // successful login is still answered with null instead of leaving
                                // the call pending.
                                runCatching {
                                    NaverIdLoginSDK.getAccessToken()
                                }.onSuccess { token -> result.success(token) }
                                    .onFailure {
                                        result.success(null)
                                    }
                            }
                        })
                    }
                }
                AuthMethod.ON_AUTH_VALIDATED_WHEN_APP_LAUNCHED -> {
                    // A non-Boolean argument is stored as null, the same as the initial value, so
                    // collectors cannot tell it from "not reported yet".
                    _authValidatedStateFlow.tryEmit(call.arguments as? Boolean)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Starts at null, then holds the last Boolean Dart reported at launch, for host code
     * collecting authValidatedStateFlow.
     */
    private var _authValidatedStateFlow: MutableStateFlow<Boolean?> = MutableStateFlow(null)
    var authValidatedStateFlow: StateFlow<Boolean?> = _authValidatedStateFlow

    companion object {

        /**
         * Every channel name is this prefix, a slash and a segment, for example
         * com.sk.muffin.native/config. The Dart side must use identical strings or its calls are
         * never delivered.
         */
        private const val CHANNEL_PREFIX = "com.sk.muffin.native"

        private const val CHANNEL_CONFIG = "$CHANNEL_PREFIX/config"
        private const val CHANNEL_NETWORK = "$CHANNEL_PREFIX/network"
        private const val CHANNEL_NAVIGATION = "$CHANNEL_PREFIX/navigation"
        private const val CHANNEL_PERMISSION = "$CHANNEL_PREFIX/permission"
        private const val CHANNEL_SECURE = "$CHANNEL_PREFIX/secure"
        private const val CHANNEL_NOTIFICATION = "$CHANNEL_PREFIX/notification"
        private const val CHANNEL_LOG = "$CHANNEL_PREFIX/log"
        private const val CHANNEL_UI = "$CHANNEL_PREFIX/ui"
        private const val CHANNEL_INTENT = "$CHANNEL_PREFIX/intent"
        /**
         * The EVMP card and NFC handlers listen on the evmp segment.
         */
        private const val CHANNEL_EVMP_NFC_TAG = "$CHANNEL_PREFIX/evmp"
        private const val CHANNEL_AUTH = "$CHANNEL_PREFIX/auth"
    }

    /**
     * Phase paired with a URI in webLoadStateFlow. STARTED is also the initial phase before any
     * notice.
     */
    enum class WebLoadState {
        STARTED, STOPPED
    }
}

/**
 * Maps Dart method names on the config channel to handler branches. The string in parentheses is
 * the exact name Dart sends.
 */
private enum class ConfigMethod(private val methodName: String) {
    GET_APP_CONFIG("getAppConfig"),
    GET_LAUNCHER_APP_SCHEME_URL("getLauncherAppSchemeUrl");

    companion object {
        /**
         * Linear, case-sensitive search over all entries that returns null for unknown names,
         * which each handler routes to notImplemented. Every enum below repeats this lookup.
         */
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class NetworkMethod(private val methodName: String) {
    GET_MUFFIN_WEB_HOME_URL("getMuffinHomeUrl"),
    GET_MUFFIN_WEB_GATE_URL("getMuffinGateUrl"),
    GET_HOST_CUSTOM_HEADER_MAP("getHostCustomHeaderMap"),
    /**
     * The two web load notices carry the page URL as their only argument.
     */
    ON_WEB_LOAD_STOPPED("onWebLoadStopped"),
    ON_WEB_LOAD_STARTED("onWebLoadStarted");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class NavigationMethod(private val methodName: String) {
    DEEP_LINK("deepLink");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

/**
 * All three entries resolve to a permission group held by MainActivity.
 */
private enum class PermissionMethod(private val methodName: String) {
    REQUEST_LOCATION_PERMISSION("requestLocationPermission"),
    REQUEST_STORAGE_PERMISSION("requestStoragePermission"),
    REQUEST_NOTIFICATION_PERMISSION("requestNotificationPermission");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class SecureMethod(private val methodName: String) {
    /**
     * The Dart-side name here differs from the entry name, so the string in parentheses is what
     * must match.
     */
    SET_SCREEN_SECURE("setScreenSecureEnabled");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class NotificationMethod(private val methodName: String) {
    /**
     * Received only to be acknowledged, and the handler does nothing else with it.
     */
    ON_NOTIFICATION_COUNT_CHANGED("onNotificationCountChanged");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class UiMethod(private val methodName: String) {
    SHOW_TOAST("showToast");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class IntentMethod(private val methodName: String) {
    HANDLE_INTENT_SCHEME("handleIntentScheme"),
    /**
     * Its argument is a list, whereas the intent-scheme call takes a plain String URL.
     */
    IS_APP_INSTALLED("isAppInstalled");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class LogMethod(private val methodName: String) {
    WRITE_LOG("writeLog");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

/**
 * Card calls reply asynchronously through the evmp functions, while both NFC status queries reply
 * at once.
 */
private enum class EvmpMethod(private val methodName: String) {
    INIT_CARD_STATE("initCardState"),
    REGISTER_CARD("registerCard"),
    USE_CARD("useCard"),
    IS_NFC_AVAILABLE("isNfcAvailable"),
    IS_NFC_ENABLED("isNfcEnabled"),
    GOTO_NFC_SETTING("gotoNfcSetting");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}

private enum class AuthMethod(private val methodName: String) {
    LOGIN_WITH_NAVER("loginWithNaver"),
    /**
     * Carries a Boolean argument that feeds authValidatedStateFlow, and it is replied to
     * immediately.
     */
    ON_AUTH_VALIDATED_WHEN_APP_LAUNCHED("onAuthValidatedWhenAppLaunched");

    companion object {
        fun from(methodName: String) = values().find { methodName == it.methodName }
    }
}
