package com.solrivia.ktx

/** Null for an empty string, else the string itself. */
fun String.nullIfEmpty(): String? = ifEmpty { null }
