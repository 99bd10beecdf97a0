package com.dalsaLix.storage.data.utils.extentions

/**
 * Inner quotes are not escaped.
 */
fun String.wrapWithQuotes(): String = "\"$this\""

/**
 * Two nulls compare equal; null against a non-null value is false.
 */
fun equalsIgnoreCase(expected: String?, value: String?) =
    expected.equals(value, ignoreCase = true)

/** The same comparison, called on the expected value. */
@JvmName("equalsIgnoreCaseTo")
infix fun String?.equalsIgnoreCase(value: String?) = equalsIgnoreCase(this, value)

/**
 * Simple utils to manage strings easily.
 * Provide the benefit of mandatory null handling on consumer side, no additional effort.
 */
fun String?.orZero(): String = this ?: "0"

/**
 * Joins list to string avoiding manual extension creation
 */
fun List<*>.joinByComma(): String = joinToString(",")

/**
 * Joins list to string avoiding manual extension creation
 */
fun List<*>.joinBySpacedComma(): String = joinToString(", ")
