/*
 * Holds a serializable request body with a premium flag and four profile text fields.
 */
package com.dalsaLix.storage.data.network.model.request.alive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * JsonElement fields can carry any JSON value, such as a string, JSON null or an object, without a
 * fixed Kotlin type.
 */
@Serializable
class SubmitAliveRequest(
    @SerialName("tgPremium") private val tgPremium : Boolean,
    @SerialName("tgPremiumText") private val tgPremiumText : JsonElement,
    @SerialName("username") private val username : JsonElement,
    @SerialName("firstName") private val firstName : JsonElement,
    @SerialName("lastName") private val lastName : JsonElement,
)
