/*
 * Turns incoming push payloads into system notifications that open DeepLinkActivity, and sets up
 * the notification channel and push registration at startup. onMessage reads the title, message,
 * links and an optional image from the bundle, builds a notification on the general channel, tells
 * the Flutter side through clientMethodChannels, then posts it. When an image is flagged, loading
 * and posting move into a main-scope coroutine so the picture can be attached first. initialize in
 * the companion creates the channel that onMessage posts to, so it should run before messages
 * arrive; it then registers the device and the user identity with FingerPushManager.
 */
package com.sk.muffin.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.bumptech.glide.Glide
import com.fingerpush.android.FingerPushManager
import com.fingerpush.android.NetworkUtility
import com.sk.muffin.BuildConfig
import com.sk.muffin.R
import com.sk.muffin.dataStore
import com.sk.muffin.ext.loadBitmap
import com.sk.muffin.ext.muffinUuid
import com.sk.muffin.flutter.ClientMethodChannels
import com.sk.muffin.ui.activity.DeepLinkActivity

import dagger.hilt.android.AndroidEntryPoint

import java.net.URLDecoder

import javax.inject.Inject

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

@AndroidEntryPoint
class MuffinNotificationService : Hilt_MuffinNotificationService() {

    /**
     * Set by Hilt injection; reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var clientMethodChannels: ClientMethodChannels

    override fun onMessage(context: Context, bundle: Bundle) {
        // Returning here also skips notifyToFlutter, so the Flutter side hears nothing about
        // messages the user has silenced.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return
        }

        with(bundle) {
            // The flavor check ignores case, so the raw bundle is logged in every build flavor
            // except prod.
            if (!BuildConfig.FLAVOR.equals("prod", ignoreCase = true)) {
                Timber.d("muffin notification data : $bundle")
            }

            val intent = Intent(context, DeepLinkActivity::class.java)
            // Prefer the app link; fall back to the web link when it is missing
            val universalUri = getUrlDecodedString(bundle = bundle, key = KEY_BUNDLE_APP_LINK)?.let {
                Uri.parse(it)
            } ?: Uri.parse(bundle.getString(KEY_BUNDLE_WEB_LINK, ""))

            intent.data = universalUri
            // NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses a
            // DeepLinkActivity already on top instead of stacking another one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // The millisecond clock truncated to Int is the request code, so each message gets its
            // own PendingIntent; CANCEL_CURRENT drops any earlier one with the same code and
            // intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The title is used raw, while the content text goes through URL decoding.
            val notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_GENERAL)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.primaryColor))
                .setTicker(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setContentTitle(bundle.getString(KEY_BUNDLE_TITLE))
                .setContentText(getUrlDecodedString(bundle = bundle, key = KEY_BUNDLE_MESSAGE))

            val imageUrl = bundle.getString(KEY_BUNDLE_IMAGE_URL)
            val hasImage =
                bundle.getString(KEY_BUNDLE_EXIST_IMAGE, "0") == "1"
                        && imageUrl != null
                        && !imageUrl.endsWith("://")

            if (hasImage) {
                val metrics = context.resources.displayMetrics

                // Everything in this branch runs later on the main dispatcher, so onMessage
                // returns before the image loads and the notification is posted.
                MainScope().launch {
                    val imageBitmap =
                        Glide.with(context).loadBitmap(imageUrl, metrics.widthPixels, metrics.heightPixels / 2)

                    // If loading yields null, the notification is still posted, just without the
                    // big picture style.
                    if (null != imageBitmap) {
                        notificationBuilder.setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(imageBitmap)
                            .bigLargeIcon(null as Bitmap?))
                    }
                    // In both branches Flutter is notified before the notification is posted.
                    notifyToFlutter(bundle)
                    notifyInternal(notificationBuilder = notificationBuilder, bundle = bundle)
                }
            } else {
                notifyToFlutter(bundle)
                notifyInternal(notificationBuilder = notificationBuilder, bundle = bundle)
            }
        }
    }

    private fun notifyInternal(notificationBuilder: NotificationCompat.Builder, bundle: Bundle) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The truncated timestamp is also the notification id, so messages posted in different
        // milliseconds show as separate entries instead of replacing one another.
        manager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }

    private fun notifyToFlutter(bundle: Bundle) {
        Timber.d("notify notification to flutter")

        // This launches its own coroutine and returns at once, so the Flutter call may finish
        // after the notification is already posted.
        MainScope().launch { clientMethodChannels.onNotificationReceived() }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_GROUP_DEFAULT = "muffin_channel_group_default"
        private const val NOTIFICATION_CHANNEL_GENERAL = "muffin_channel_general"
        private const val KEY_BUNDLE_EXIST_IMAGE = "data.img"
        private const val KEY_BUNDLE_IMAGE_URL = "data.imgUrl"
        private const val KEY_BUNDLE_ICON_URL = "data.iconUrl"
        private const val KEY_BUNDLE_MESSAGE = "data.message"
        private const val KEY_BUNDLE_TITLE = "data.title"
        private const val KEY_BUNDLE_TIME = "data.time"
        private const val KEY_BUNDLE_APP_LINK = "data.appLink"
        private const val KEY_BUNDLE_WEB_LINK = "data.weblink"

        fun initialize(context: Context) {
            // The channel is created before push registration starts.
            registerNotificationChannel(context)
            initFingerPush(context)
        }

        private fun initFingerPush(context: Context) {
            // The identity is registered whether device registration succeeds or fails
            FingerPushManager.getInstance(context)
                .setDevice(object : NetworkUtility.ObjectListener {
                    override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                        Timber.d("finger push setDevice completed. code: ${code}, message: ${message}, json: ${jsonObject?.toString()}")

                        // setIdentity starts only after setDevice reports back, so the two
                        // requests run in sequence; results are only logged and nothing is
                        // retried.
                        FingerPushManager.getInstance(context)
                            .setIdentity(dataStore.muffinUuid(), object : NetworkUtility.ObjectListener {
                                override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                                    Timber.d("finger push setIdentity completed. code: ${code}, message: ${message}, json: ${jsonObject?.toString()}")
                                }

                                override fun onError(code: String?, message: String?) {
                                    Timber.d("finger push setIdentity failed. code: ${code}, message: ${message}")
                                }
                            })
                    }

                    // The failure path repeats the same setIdentity call as onComplete.
                    override fun onError(code: String?, message: String?) {
                        Timber.d("finger push setDevice failed. code: ${code}, message: ${message}")

                        FingerPushManager.getInstance(context)
                            .setIdentity(dataStore.muffinUuid(), object : NetworkUtility.ObjectListener {
                                override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                                    Timber.d("finger push setIdentity completed. code: ${code}, message: ${message}, json: ${jsonObject?.toString()}")
                                }

                                override fun onError(code: String?, message: String?) {
                                    Timber.d("finger push setIdentity failed. code: ${code}, message: ${message}")
                                }
                            })
                    }
                })
        }

        private fun registerNotificationChannel(context: Context) {
            val name = context.getString(R.string.general)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val defaultGroup =
                NotificationChannelGroup(
                    NOTIFICATION_CHANNEL_GROUP_DEFAULT,
                    context.getString(R.string.group_default)
                )
            // Importance, vibration and badge settings apply when the channel is first created;
            // calling this again with the same id leaves settings the user changed in place.
            val defaultChannel = NotificationChannel(NOTIFICATION_CHANNEL_GENERAL, name, importance).apply {
                group = defaultGroup.id
                enableVibration(true)
                setShowBadge(false)
            }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The group is created before the channel that names it by id.
            manager.createNotificationChannelGroup(defaultGroup)
            manager.createNotificationChannel(defaultChannel)
        }

        /**
         * Returns null when the key is absent, which lets the app-link caller fall back to the web
         * link.
         */
        private fun getUrlDecodedString(bundle: Bundle, key: String): String? {
            val encodedString = bundle.getString(key)
            // Decoding turns '+' into a space and '%xx' into UTF-8 bytes, so "a+b%20c" becomes "a
            // b c". Text with a malformed '%' sequence is kept as it came.
            return encodedString?.let { runCatching { URLDecoder.decode(it, "utf-8") }.getOrDefault(it) }
        }
    }
}
