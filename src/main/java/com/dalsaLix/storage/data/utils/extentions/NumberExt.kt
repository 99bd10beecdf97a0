package com.dalsaLix.storage.data.utils.extentions

import java.math.BigDecimal
import java.math.BigInteger

fun Number.isZero(): Boolean {
    return when (this) {
        is Float -> this == 0f
        is Double -> this == 0.0
        is BigInteger -> this == BigInteger.ZERO
        is BigDecimal -> BigDecimal.ZERO.compareTo(this) == 0
        is Long -> this == 0L
        is Short -> this == 0.toShort()
        is Byte -> this == 0.toByte()
        else -> this == 0
    }
}

// The property form that most callers read.
@get:JvmName("isZeroValue")
val Number.isZero: Boolean
    get() = isZero()

/**
 * Simple utils to manage numerical values easily.
 * Provide the benefit of mandatory null handling on consumer side, no additional effort.
 */
fun Int?.orZero(): Int = this ?: 0

/**
 * Simple utils to manage numerical values easily.
 * Provide the benefit of mandatory null handling on consumer side, no additional effort.
 */
fun Long?.orZero(): Long = this ?: 0L

/**
 * Simple utils to manage numerical values easily.
 * Provide the benefit of mandatory null handling on consumer side, no additional effort.
 */
fun Double?.orZero(): Double = this ?: 0.0

/**
 * Simple utils to determine if number is even
 */
fun Int.isEven() = this % 2 == 0
