/*
 * Sends a DebugUnit's messages to Services.log and checks levels against Services.logLevel; the
 * JvmName-renamed functions expose both to Java as plain static calls.
 */
package com.velvovik.mediation

import com.velvovik.internal.services.Services

fun DebugUnit.debug(msg: String, level: Int, ) {
    Services.log(level, this, msg)
}

inline fun DebugUnit.isDebugLogEnabled(level: Int): Boolean {
    return level >= Services.logLevel
}

@JvmName("debugOf")
fun debug(unit: DebugUnit, msg: String, level: Int) = unit.debug(msg, level)

@JvmName("isDebugLogEnabledOf")
fun isDebugLogEnabled(unit: DebugUnit, level: Int): Boolean = unit.isDebugLogEnabled(level)
