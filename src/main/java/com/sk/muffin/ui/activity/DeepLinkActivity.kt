/*
 * Shows a looping loader centred on screen, then hands the incoming deep link on and closes
 * itself. Both onCreate and onNewIntent go through handleIntentDelayed, which runs a coroutine in
 * lifecycleScope. That coroutine passes the data string to LauncherConnector, waits for this
 * activity to be the foreground one, pauses a further second, then calls handleIntentInner.
 * handleIntentInner starts MainActivity with the same data, and for schemes other than muffin also
 * opens the URI with ACTION_VIEW.
 */
package com.sk.muffin.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.sk.muffin.MuffinApplication
import com.sk.muffin.R
import com.sk.muffin.ext.dp
import com.sk.muffin.util.LauncherConnector
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint
internal class DeepLinkActivity : Hilt_DeepLinkActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(
            RelativeLayout(this).apply {
                addView(
                    LottieAnimationView(this@DeepLinkActivity).apply {
                        setAnimation(R.raw.pin_loader)
                        repeatMode = LottieDrawable.RESTART
                        repeatCount = LottieDrawable.INFINITE
                    },
                    RelativeLayout.LayoutParams(54.dp, 54.dp).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    },
                )
            },
        )
        overridePendingTransition(0, 0)

        handleIntentDelayed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The coroutine reads the activity's intent property, so it must be replaced first or the
        // old link would be handled again.
        setIntent(intent)

        handleIntentDelayed()
    }

    private fun handleIntentDelayed() {
        lifecycleScope.launch {
            intent.dataString?.let {
                LauncherConnector.parseLauncherUrlScheme(it)
            }
            // Polls up to 50 times, 10 ms apart, so the wait ends once this activity is foreground
            // or after about 500 ms, whichever comes first.
            var wait = 50
            while (MuffinApplication.foregroundActivity != this@DeepLinkActivity && wait > 0) {
                wait--
                delay(10)
            }
            delay(1000)
            intent?.let { handleIntentInner(it) }
            finish()
        }
    }

    private fun handleIntentInner(intent: Intent) {
        Timber.d("deeplink requested: ${intent.data}")

        val data = intent.data
        // MainActivity is started even when data is null; NEW_TASK with CLEAR_TASK clears the
        // existing task before it starts.
        Intent(this, MainActivity::class.java)
            .apply {
                this.data = data
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                )
                startActivity(this)
            }

        val scheme = data?.scheme
        // The check ignores case and a null scheme passes it, so "MUFFIN" goes only to
        // MainActivity while "https" also goes to ACTION_VIEW.
        if (!scheme.equals("muffin", true)) {
            if (!scheme.isNullOrEmpty()) {
                // Failures from startActivity, such as no app able to handle the URI, are
                // swallowed.
                runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, data)
                            .apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            },
                    )
                }
            }
        }

        overridePendingTransition(0, 0)
    }
}
