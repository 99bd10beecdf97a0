package com.dalsaLix.ui.ads

import androidx.annotation.StringRes
import com.dalsaLix.fork.extensions.forkString
import org.telegram.messenger.R

/**
 * A screen that shows the ads platform banner: the banner's title and subtitle there, and the
 * startapp value that tells the ads platform where it was opened from.
 */
enum class AdsPlatformBannerPlace(
    @StringRes private val titleResId: Int,
    @StringRes private val subtitleResId: Int,
    val startApp: String,
) {
    SETTINGS(R.string.ads_platform_banner_title, R.string.ads_platform_banner_settings_subtitle, "settings");

    val title: String get() = forkString(titleResId)
    val subtitle: String get() = forkString(subtitleResId)
}
