/*
 * Maps a known ad button keyword to its localized button label, and otherwise keeps the text as it
 * is.
 */
package com.dalsaLix.feature.advertisement.mapping

import com.dalsaLix.fork.extensions.forkString

import org.telegram.messenger.R

/**
 * The keyword is trimmed and lowercased before matching, so " Download " matches. An unmatched
 * value returns the original, untrimmed receiver.
 */
internal fun String.toAdLocalizedString() = when (trim().lowercase()) {
    "download" -> R.string.fork_ads_button_download.forkString()
    "learn-more" -> R.string.fork_ads_button_learn_more.forkString()
    "start" -> R.string.fork_ads_button_start.forkString()
    "info" -> R.string.fork_ads_button_info.forkString()
    "buy" -> R.string.fork_ads_button_buy.forkString()
    "register" -> R.string.fork_ads_button_register.forkString()
    "read-more" -> R.string.fork_ads_button_read_more.forkString()
    else -> this
}
