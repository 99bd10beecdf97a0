package com.dalsaLix.common

import android.net.Uri

/** Links into the messenger. */
object TelegramConstants {
    /** The link that opens the bot and starts it with [startParam], e.g. "https://t.me/shop_bot?start=premium". */
    fun getBotStartUrl(username: String, startParam: String): String =
        "https://t.me/$username?start=${Uri.encode(startParam)}"
}
