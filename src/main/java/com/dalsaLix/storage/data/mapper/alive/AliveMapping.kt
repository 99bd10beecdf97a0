/*
 * Builds the alive-submission request from AliveState, wrapping each text field in a JsonPrimitive
 * while the premium flag is passed as is.
 */
package com.dalsaLix.storage.data.mapper.alive

import com.dalsaLix.storage.data.network.model.request.alive.SubmitAliveRequest
import com.dalsaLix.storage.domain.model.alive.AliveState
import kotlinx.serialization.json.JsonPrimitive

internal fun AliveState.mapToRequest() = SubmitAliveRequest(
    tgPremium = this.isTelegramPremium,
    tgPremiumText = JsonPrimitive(telegramPremiumText),
    username = JsonPrimitive(username),
    firstName = JsonPrimitive(firstName),
    lastName = JsonPrimitive(lastName)
)
