package com.solrivia.mobile.ktx

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Pixels to dp at the screen's density: 100 px at density 2.0 give 50. */
fun Int.pxToDp(context: Context): Int = (this / context.resources.displayMetrics.density).toInt()

/** dp to pixels at the screen's density: 50 dp at density 2.0 give 100. */
fun Int.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density

/** Opens [url] in the app that handles it (the browser for web links); a null or unhandled URL is dropped. */
fun Context.openExternalLink(url: String?) {
    if (url.isNullOrBlank()) return
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Nothing on the device opens this link.
    }
}
