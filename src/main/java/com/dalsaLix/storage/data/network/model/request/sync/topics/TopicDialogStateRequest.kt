/*
 * Serializable sync payload naming one dialog within a topic's state.
 */
package com.dalsaLix.storage.data.network.model.request.sync.topics

import kotlinx.serialization.Serializable

@Serializable
class TopicDialogStateRequest(
    private val dialogId: Long
)
