@file:JvmName("ResourcesExtKt")

package com.dalsaLix.fork.extensions

import androidx.annotation.StringRes
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.ui.ActionBar.Theme

/** The app's own strings; they live in the same resources as the messenger's. */
fun forkString(@StringRes resId: Int): String = LocaleController.getString(resId)

fun telegramString(@StringRes resId: Int): String = LocaleController.getString(resId)

/** Current theme colour of a Theme.key_* value. */
fun toThemedColor(themeKey: Int): Int = Theme.getColor(themeKey)

fun dpToPx(dp: Int): Int = AndroidUtilities.dp(dp.toFloat())

fun dpToPx(dp: Float): Int = AndroidUtilities.dp(dp)

fun pxToDp(px: Int): Int = (px / AndroidUtilities.density).toInt()
