/*
 * Gives typed lookups over a remote config snapshot, where the typed maps win and string values
 * are parsed as a fallback.
 */
package com.dalsaLix.storage.domain.model.config

data class RemoteConfigData(
    val stringValues: Map<String, String>,
    val booleanValues: Map<String, Boolean>,
    val longValues: Map<String, Long>,
    private val doubleValues: Map<String, Double>,
    val timestamp: Long
) {
    fun getString(key: String): String? = stringValues[key]

    fun getBoolean(key: String): Boolean? {
        // Only exact "true" or "false" strings parse, so "TRUE" yields null.
        return booleanValues[key] ?: stringValues[key]?.toBooleanStrictOrNull()
    }

    fun getInteger(key: String): Int? {
        // A long outside Int range is truncated by toInt rather than rejected.
        return longValues[key]?.toInt() ?: stringValues[key]?.toIntOrNull()
    }

    fun getLong(key: String): Long? {
        return longValues[key] ?: stringValues[key]?.toLongOrNull()
    }

    fun getDouble(key: String): Double? {
        return doubleValues[key] ?: stringValues[key]?.toDoubleOrNull()
    }
}
