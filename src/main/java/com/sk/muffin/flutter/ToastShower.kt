package com.sk.muffin.flutter

import android.widget.Toast

/**
 * Host-side Android toast presenter that shows short Flutter-initiated feedback messages.
 *
 * @property host The shared channel/activity holder whose context is used to build the toast.
 * @property message The message to display.
 */
internal class ToastShower(
    private val host: HostMethodChannels,
    private val message: String,
) {
    /**
     * Displays a short Android toast with the provided message.
     *
     * @return Completes immediately after the toast is shown.
     */
    suspend operator fun invoke() {
        // Toast needs a Looper thread, normally main; show() queues the toast and returns without
        // waiting.
        Toast.makeText(host.context, message, Toast.LENGTH_SHORT).show()
    }
}
