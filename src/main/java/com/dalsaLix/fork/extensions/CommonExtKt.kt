@file:JvmName("CommonExtKt")

package com.dalsaLix.fork.extensions

import android.util.Base64
import org.telegram.messenger.Utilities

fun <T> Iterable<T>.toArrayList(): ArrayList<T> = ArrayList(toList())

/** A random float in [0, 1) from the messenger's shared fast generator. */
fun fastRandomFloat(): Float = Utilities.fastRandom.nextFloat()

fun ByteArray.encodeToBase64String(): String = Base64.encodeToString(this, Base64.NO_WRAP)

fun String.decodeToBase64ByteArray(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

/** 1 - this when inverted, else this unchanged. */
fun Float.inverse(inverted: Boolean): Float = if (inverted) 1f - this else this
