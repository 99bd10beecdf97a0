package com.dalsaLix.storage.domain.utils.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/** Decodes Base64 image data (a data: URL prefix is skipped); null when it is not an image. */
fun String.decodeBase64Bitmap(): Bitmap? = try {
    val bytes = Base64.decode(substringAfter("base64,"), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    timberErr(e)
    null
}
