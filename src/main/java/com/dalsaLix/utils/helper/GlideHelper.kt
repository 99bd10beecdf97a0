package com.dalsaLix.utils.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads pictures outside of views.
 */
object GlideHelper {

    /**
     * Loads url as a bitmap, cropped to a circle when isCircleCrop, and hands it to onLoaded on the
     * main thread. Nothing is called when the load fails.
     */
    @JvmStatic
    fun loadImageAsBitmap(context: Context, url: String, onLoaded: (Bitmap) -> Unit) = loadImageAsBitmap(context, url, onLoaded, false)

    @JvmStatic
    fun loadImageAsBitmap(context: Context, url: String, onLoaded: (Bitmap) -> Unit, isCircleCrop: Boolean) {
        Glide.with(context)
            .asBitmap()
            .load(url)
            .let { if (isCircleCrop) it.circleCrop() else it }
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = onLoaded(resource)

                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
    }
}
