/*
 * An ImageView that ignores bitmap and drawable assignments and replaces any requested resource
 * with one fixed icon, so callers cannot change the image it shows.
 */
package com.dalsaLix.ui.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import org.telegram.messenger.R

@SuppressLint("AppCompatCustomView")
class ImageViewWithForbiddenSetImageBitmap(context: Context) : ImageView(context) {

    override fun setImageBitmap(bm: Bitmap?) = Unit

    override fun setImageDrawable(drawable: Drawable?) = Unit

    override fun setImageResource(resId: Int) {
        super.setImageResource(R.drawable.media_more)
    }
}
