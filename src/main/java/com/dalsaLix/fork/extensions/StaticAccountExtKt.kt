/*
 * Returns staticCurrentAccount through a plain top-level getter function.
 */
@file:JvmName("StaticAccountExtKt")

package com.dalsaLix.fork.extensions

fun getStaticCurrentAccount(): Int = staticCurrentAccount
