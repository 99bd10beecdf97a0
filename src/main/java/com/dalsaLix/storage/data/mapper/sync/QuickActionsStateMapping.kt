/*
 * Moves quick-action settings between response, domain and request. mapToDomain copies the own and
 * other action collections and their disabled gestures inward, and mapToApi copies them back out
 * under the same names.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.quick_actions.QuickActionsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.quick_actions.QuickActionsStateResponse
import com.dalsaLix.storage.domain.model.sync.quick_actions.QuickActionsState

fun QuickActionsStateResponse.mapToDomain(): QuickActionsState = QuickActionsState(
    ownActions = ownActions,
    otherActions = otherActions,
    disabledOwnGestures = disabledOwnGestures,
    disabledOtherGestures = disabledOtherGestures
)

/**
 * Keep this field list identical to the one in mapToDomain so each of the four values survives a
 * round trip.
 */
fun QuickActionsState.mapToApi(): QuickActionsStateRequest = QuickActionsStateRequest(
    ownActions = ownActions,
    otherActions = otherActions,
    disabledOwnGestures = disabledOwnGestures,
    disabledOtherGestures = disabledOtherGestures
)
