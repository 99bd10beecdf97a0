package com.dalsaLix.storage.data.network.model.response.base

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Envelope of every answer from the app's backend: the success flag, the payload or the error code
 * and message. T names the payload's type; the payload stays JSON until mapSuccess decodes it.
 */
@Serializable
class ApiBaseResponse<T>(
    val success: Boolean = false,
    val payload: JsonElement? = null,
    val code: String? = null,
    val message: String? = null,
    val status: Status? = null,
) {
    @get:JvmName("success")
    val isSuccess: Boolean
        get() = success

    fun isSuccess(): Boolean = success

    @Serializable
    enum class Status { SUCCESS, ERROR, FAIL }

    override fun toString(): String = "ApiBaseResponse(success=$success, code=$code, message=$message, status=$status)"
}
