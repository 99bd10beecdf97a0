/*
 * Holds a shown command text plus an optional hidden start parameter.
 */
package com.dalsaLix.utils.helper

class BotStartCommand(
    val visibleCommand: String,
    val hiddenStartParameter: String? = null
)
