/*
 * Declares shared key checks, key removal and a String extension, withTgAccount.
 */
package com.dalsaLix.storage.domain.storage

interface BasePreferenceHelper {
	fun hasKey(key: String): Boolean

	fun remove(key: String)

	fun String.withTgAccount(): String
}
