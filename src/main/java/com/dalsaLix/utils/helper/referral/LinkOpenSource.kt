package com.dalsaLix.utils.helper.referral

import android.content.Intent
import android.provider.Browser
import org.telegram.messenger.ApplicationLoader

/**
 * Where a link came from:
 *
 *  - **in_app** — the intent carries this app's own package as
 *    `EXTRA_APPLICATION_ID`: a link opened inside the app.
 *  - **app_link** — anything else: a link opened from outside.
 */
fun linkOpenSource(intent: Intent): String =
    when (intent.getStringExtra(Browser.EXTRA_APPLICATION_ID) ==
        ApplicationLoader.applicationContext.packageName) {
        // A missing extra reads as null, which never equals the package name, so such intents
        // count as "app_link".
        true -> "in_app"
        false -> "app_link"
    }
