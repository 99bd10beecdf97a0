package com.dalsaLix.storage.data.utils.extentions

import okhttp3.RequestBody
import okio.Buffer

/** The body as UTF-8 text. */
val RequestBody.bodyString: String
    get() = Buffer().also { writeTo(it) }.readUtf8()
