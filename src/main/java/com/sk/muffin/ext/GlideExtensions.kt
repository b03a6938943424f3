/*
 * Turns a Glide bitmap request into a suspending call. The image is sized to the given width and
 * height, and the coroutine resumes with the bitmap on success or with null on failure.
 */
package com.sk.muffin.ext

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun RequestManager.loadBitmap(url: String, overrideWidth: Int, overrideHeight: Int): Bitmap? {
    return suspendCancellableCoroutine { cont ->
        this.asBitmap().load(url).override(overrideWidth, overrideHeight).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                cont.resume(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                cont.resume(null)
            }

            // Clearing doesn't resume the coroutine; only the ready and failed callbacks do.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
