/*
 * Defines the intro pages shown before login, in display order. Each page has a title, a message,
 * a bundled light and dark image, and a file name. The file name builds a remote image URL for the
 * theme and language. forPage maps a page index straight to a constant, so the order of the
 * entries is the order of the pages.
 */
package com.dalsaLix.fork.enums

import androidx.annotation.DrawableRes
import com.dalsaLix.storage.common.AppConfiguration

import org.telegram.messenger.R

/**
 * fileName is only used as the last part of the localized image URL, and the bundled images are
 * chosen by theme alone.
 */
enum class IntroSlide(
    val titleResId: Int,
    val messageResId: Int,
    @DrawableRes private val imageLightResId: Int,
    @DrawableRes private val imageDarkResId: Int,
    private val fileName: String,
) {
    WELCOME(
        titleResId = R.string.intro_welcome_title,
        messageResId = R.string.intro_welcome_message,
        imageLightResId = R.drawable.fork_intro_welcome_light,
        imageDarkResId = R.drawable.fork_intro_welcome_dark,
        fileName = "welcome",
    ),
    CUSTOMIZE(
        titleResId = R.string.intro_customize_title,
        messageResId = R.string.intro_customize_message,
        imageLightResId = R.drawable.fork_intro_customize_light,
        imageDarkResId = R.drawable.fork_intro_customize_dark,
        fileName = "customize",
    ),
    AI(
        titleResId = R.string.intro_ai_title,
        messageResId = R.string.intro_ai_message,
        imageLightResId = R.drawable.fork_intro_ai_light,
        imageDarkResId = R.drawable.fork_intro_ai_dark,
        fileName = "ai",
    ),
    CHAT(
        titleResId = R.string.intro_chat_title,
        messageResId = R.string.intro_chat_message,
        imageLightResId = R.drawable.fork_intro_chat_light,
        imageDarkResId = R.drawable.fork_intro_chat_dark,
        fileName = "chat",
    ),
    PROTECTION(
        titleResId = R.string.intro_protection_title,
        messageResId = R.string.intro_protection_message,
        imageLightResId = R.drawable.fork_intro_protection_light,
        imageDarkResId = R.drawable.fork_intro_protection_dark,
        fileName = "protection",
    ),
    LOGIN(
        titleResId = R.string.intro_login_title,
        messageResId = R.string.intro_login_message,
        imageLightResId = R.drawable.fork_intro_login_light,
        imageDarkResId = R.drawable.fork_intro_login_dark,
        fileName = "login",
    ),
    ;

    /**
     * Gives the image packaged with the app. It needs no language and no network, unlike
     * resolveLocalizedImageUrl.
     */
    fun resolveBundledImage(isForceDarkMode: Boolean): Int {
        return if (isForceDarkMode) {
            imageDarkResId
        } else {
            imageLightResId
        }
    }

    /**
     * The path is built as intro/theme/language/name.png under the premium API base URL. For
     * example, WELCOME in dark mode with langCode "en" gives base + "intro/dark/en/welcome.png".
     * langCode is inserted as given, with no check.
     */
    fun resolveLocalizedImageUrl(langCode: String, isForceDarkMode: Boolean): String {
        val themeType = if (isForceDarkMode) "dark" else "light"
        return "${AppConfiguration.Api.premiumApiBaseUrl}intro/${themeType}/${langCode}/$fileName.png"
    }

    companion object {
        @JvmStatic
        fun forPage(page: Int): IntroSlide? {
            return entries.getOrNull(page)
        }
    }
}
