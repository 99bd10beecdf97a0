package com.solrivia.mobile.ads

// Returns null for a missing or zeroed-out advertising ID (only '0' and '-').
// A real ID can begin with "0", so the whole string is checked.
internal fun String?.realAdIdOrNull(): String? = takeIf { id ->
    id != null && id.any { it != '0' && it != '-' }
}

@JvmName("realAdIdOf")
internal fun realAdIdOrNull(id: String?): String? = id.realAdIdOrNull()
