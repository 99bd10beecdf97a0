/*
 * Receiver forms of the resource helpers, each passing the number to the same-named top-level
 * function. Float.pxToDp divides by density itself and keeps the fraction.
 */
@file:JvmName("ResourcesReceiverExtKt")

package com.dalsaLix.fork.extensions

import org.telegram.messenger.AndroidUtilities

fun Int.forkString(): String = forkString(this)

val Int.forkString: String
    get() = forkString(this)

fun Int.telegramString(): String = telegramString(this)

fun Int.toThemedColor(): Int = toThemedColor(this)

fun Int.dpToPx(): Int = dpToPx(this)

fun Float.dpToPx(): Int = dpToPx(this)

fun Int.pxToDp(): Int = pxToDp(this)

fun Float.pxToDp(): Float = this / AndroidUtilities.density
