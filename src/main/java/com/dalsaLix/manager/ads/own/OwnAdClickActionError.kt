package com.dalsaLix.manager.ads.own

/**
 * A click action that failed, with the source-aware way to open its target instead.
 */
class OwnAdClickActionError(
    override val cause: Throwable,
    val fallbackAction: () -> Unit,
) : Exception(cause.message, cause)
