/*
 * Serializable record naming one dialog inside a topic by its id only.
 */
package com.dalsaLix.storage.data.network.model.response.sync.topics

import kotlinx.serialization.Serializable

@Serializable
class TopicDialogStateResponse(
    val dialogId: Long,
)
