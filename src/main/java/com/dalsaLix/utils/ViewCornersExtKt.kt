@file:JvmName("ViewCornersExtKt")

package com.dalsaLix.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.dalsaLix.fork.extensions.dpToPx

/** Clips the view, and what it draws, to a rectangle with corners of radiusDp. */
fun View.roundCorners(radiusDp: Float) {
    val radiusPx = dpToPx(radiusDp).toFloat()
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
        }
    }
    clipToOutline = true
}
