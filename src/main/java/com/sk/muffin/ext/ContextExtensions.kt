/*
 * Context helpers that open a package's Play Store page, check whether a package is installed,
 * start an email send intent, judge whether notifications are enabled at app, channel and group
 * level, and play a short click vibration. The notification check applies isFullyEnabled to every
 * channel, and the vibration helper and group check branch on SDK_INT.
 */
package com.sk.muffin.ext

import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build.VERSION.SDK_INT
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri

fun Context.gotoPlayStore(pkgName: String? = null, onFailed: (() -> Unit)? = null) {
    val pkg = pkgName ?: packageName
    // The market URI is tried first; if startActivity throws, such as when no app handles it, the
    // web page opens instead unless onFailed is given, in which case only onFailed runs.
    if (runCatching {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=$pkg".toUri()
                ).apply {
                    // NEW_TASK lets this start from a non-activity context such as the
                    // application.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }.exceptionOrNull() != null)
        if (onFailed == null) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=$pkg".toUri()
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } else {
            onFailed()
        }
}

fun Context.isPackageInstalled(packageName: String) =
    try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

fun Context.sendEmail(title: String, receivers: Array<String>?, content: String = "") {
    startActivity(Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_EMAIL, receivers)
        putExtra(Intent.EXTRA_TEXT, content)
        type = "message/rfc822"
    })
}

fun NotificationManagerCompat.areNotificationsFullyEnabled(): Boolean {

    if (!areNotificationsEnabled()) {
        return false
    }

    val notificationChannels = notificationChannels
    // With no channels the result is true once the app-level check passes.
    for (channel in notificationChannels) {
        if (!channel.isFullyEnabled(this)) {
            return false
        }
    }

    return true
}

fun NotificationChannel.isFullyEnabled(notificationManager: NotificationManagerCompat): Boolean {

    if (importance == NotificationManagerCompat.IMPORTANCE_NONE) {
        return false
    }

    if (SDK_INT >= 28) {
        // The argument is the channel's group id property, since the local val is not in scope
        // inside its own initializer.
        val group = notificationManager.getNotificationChannelGroup(group)
        if (group != null && group.isBlocked) {
            return false
        }
    }

    return true
}

fun Context.vibrateClickEffect() {
    if (SDK_INT >= 31) {
        val vibrator = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        // Pattern 0, 100, 150, 100 means no delay, 100 ms on, 150 ms off, 100 ms on, about 350 ms
        // in all; repeat index -1 plays it once.
        vibrator.defaultVibrator.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 100, 150, 100), -1)
        )
    } else {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (SDK_INT >= 29) {
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 100, 150, 100), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(longArrayOf(0, 100, 150, 100), -1)
        }
    }
}
