package com.dalsaLix.storage.data.network.model.request.sync.quick_actions

import kotlinx.serialization.Serializable

/** Swipe actions by gesture id, and the gestures turned off, for own and others' messages. */
@Serializable
data class QuickActionsStateRequest(
    val ownActions: Map<String, List<String>>? = null,
    val otherActions: Map<String, List<String>>? = null,
    val disabledOwnGestures: List<String>? = null,
    val disabledOtherGestures: List<String>? = null,
)
