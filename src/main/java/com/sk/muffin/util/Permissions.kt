/*
 * Runs one permission request as a chain. Denied manifest permissions go through a single system
 * request, then each custom permission not yet granted is asked in array order, and each step
 * starts the next one from its result callback. Results collect in insertion order in one map and
 * are posted as a copy once the chain passes the last custom permission. Permissions already
 * granted when their turn comes are skipped and get no entry. The final step sets LiveData.value
 * directly, so the chain must run on the main thread.
 */
package com.sk.muffin.util

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Asks for a group of manifest permissions, then for each custom permission (a setting the user
 * turns on through the custom permission's own screen), and reports every result in one map.
 *
 * The activity-result launchers are registered here, so this must be built while its activity is
 * constructed.
 */
class Permissions(
    private val activity: ComponentActivity,
    private val manifestPermissions: Array<String>,
    private val customPermissions: Array<out CustomPermission<*, *>>,
) {

    /**
     * @param request gets a callback to call with the input to launch [contract] with, or null
     * when there is nothing to launch.
     * @param isGranted tells whether the permission holds now.
     */
    class CustomPermission<I, O>(
        val name: String,
        val request: ((I?) -> Unit) -> Unit,
        val isGranted: () -> Boolean,
        val contract: ActivityResultContract<I, O>,
    )

    /**
     * The lambda reads results only when the system returns, after construction, so the field
     * declared below is initialized by then.
     */
    private val manifestLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            results.putAll(it)
            requestCustomPermissions(0)
        }

    /**
     * Launcher i is registered with customPermissions[i].contract, and the index ties each result
     * back to its permission.
     */
    private val customLaunchers: List<ActivityResultLauncher<*>> = customPermissions.mapIndexed { index, permission ->
        activity.registerForActivityResult(permission.contract) { onCustomPermissionResult(index) }
    }

    private val results = LinkedHashMap<String, Boolean>()

    private var shownManifestPermission = false

    private var _resultLiveData = MutableLiveData<Map<String, Boolean>>()

    /**
     * A new LiveData for each request, so an observer added after requestPermission() gets only
     * that request's result.
     */
    val resultLiveData: LiveData<Map<String, Boolean>>
        get() = _resultLiveData

    /**
     * Names of the manifest permissions not granted, then of the custom permissions not granted.
     */
    val deniedPermissions: List<String>
        get() = deniedManifestPermissions() + customPermissions.filterNot { it.isGranted() }.map { it.name }

    fun isShownAnyManifestPermission(): Boolean = shownManifestPermission

    fun requestPermission() {
        // Observers of an earlier request's LiveData never see this one, so callers must read
        // resultLiveData after this call.
        _resultLiveData = MutableLiveData()
        results.clear()
        val denied = deniedManifestPermissions()
        shownManifestPermission = denied.isNotEmpty()
        if (denied.isEmpty()) {
            // With nothing denied, the chain can finish synchronously; LiveData still hands the
            // stored value to an observer added afterwards.
            requestCustomPermissions(0)
        } else {
            manifestLauncher.launch(denied.toTypedArray())
        }
    }

    private fun deniedManifestPermissions(): List<String> = manifestPermissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    private fun requestCustomPermissions(from: Int) {
        // Example: with custom permissions [A granted, B denied, C denied] and from 0, index is 1;
        // B's result then resumes from 2 and asks C.
        val index = (from until customPermissions.size).firstOrNull { !customPermissions[it].isGranted() }
        if (index == null) {
            // The map is copied, so clearing results on the next request does not change a map
            // already delivered.
            _resultLiveData.value = LinkedHashMap(results)
            return
        }
        launchCustomPermission(customPermissions[index], index)
    }

    /**
     * The cast holds because the launcher at index was registered with this permission's own
     * contract, whose input type is I.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <I> launchCustomPermission(permission: CustomPermission<I, *>, index: Int) {
        // The chain waits for request to call its callback, and if it never does, no result is
        // posted.
        permission.request { input ->
            if (input == null) {
                onCustomPermissionResult(index)
            } else {
                (customLaunchers[index] as ActivityResultLauncher<I>).launch(input)
            }
        }
    }

    private fun onCustomPermissionResult(index: Int) {
        val permission = customPermissions[index]
        // Grant state is read again instead of taken from the contract's output, so any contract
        // type works; a null input records the current state without launching anything.
        results[permission.name] = permission.isGranted()
        requestCustomPermissions(index + 1)
    }
}
