package com.dalsaLix.storage.data.network.model.error

/** The status's name in lower case for analytics, or "unknown" when there is none. */
fun IErrorStatus?.analyticsName(): String = (this as? Enum<*>)?.name?.lowercase() ?: "unknown"
