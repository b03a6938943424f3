package com.sk.muffin.flutter

import com.sk.muffin.ui.activity.MainActivity
import com.sk.muffin.util.Permissions
import io.flutter.plugin.common.MethodChannel

/**
 * Adapts platform permission callbacks into the Flutter [MethodChannel.Result] once the runtime permission dialog
 * completes.
 *
 * @property permissions Permission coordinator that provides the latest result and the shown-state check.
 * @property activity The owning host activity whose observers should be removed after the result fires.
 * @property result The pending Flutter [MethodChannel.Result] to complete.
 */
internal class PermissionResultHandler(
    private val permissions: Permissions,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : (Map<String, Boolean>) -> Unit {
    override fun invoke(map: Map<String, Boolean>) {
        // An empty map is ignored and leaves observers attached, so a later non-empty result still
        // reaches Flutter.
        if (map.isNotEmpty()) {
            val denied: Int = map.count { (_, isGranted) -> !isGranted }

            runCatching {
                // Null means no manifest permission dialog was shown; otherwise true only when
                // none were denied.
                if (!permissions.isShownAnyManifestPermission()) {
                    result.success(null)
                } else {
                    result.success(denied == 0)
                }
            }

            // Drops every observer owned by this activity, not just this handler.
            permissions.resultLiveData.removeObservers(activity)
        }
    }
}
