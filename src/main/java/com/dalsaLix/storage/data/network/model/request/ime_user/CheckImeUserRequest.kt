/*
 * Serializable request body with a single userId field; kotlinx.serialization encodes it even
 * though the property is private.
 */
package com.dalsaLix.storage.data.network.model.request.ime_user

import kotlinx.serialization.Serializable

@Serializable
class CheckImeUserRequest(
    private val userId: Long
)
