/*
 * Produces random values: a UUID string, and a byte array filled by SecureRandom.
 */
package com.dalsaLix.storage.data.utils.extentions

import java.security.SecureRandom
import java.util.UUID

fun generateUuid(): String = UUID.randomUUID().toString()

fun randomByteArray(size: Int = 32): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }
