package com.dalsaLix.storage.data.network.model.request.sync.quick_actions

import kotlinx.serialization.Serializable

/** The swipe action of each gesture, and the gestures turned off, for own and others' messages. */
@Serializable
data class QuickActionsStateRequest(
    val ownActions: Map<String, String>? = null,
    val otherActions: Map<String, String>? = null,
    val disabledOwnGestures: List<String>? = null,
    val disabledOtherGestures: List<String>? = null,
)
