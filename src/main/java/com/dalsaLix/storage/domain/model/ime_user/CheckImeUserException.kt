/*
 * Exception carrying the optional apiCode, which also appears in its message.
 */
package com.dalsaLix.storage.domain.model.ime_user

class CheckImeUserException(val apiCode: String?) : Exception("checkImeUser failed: $apiCode")
