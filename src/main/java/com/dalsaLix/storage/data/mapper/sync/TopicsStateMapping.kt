/*
 * Converts the topics bar state and its topics between the sync response, the domain model and the
 * sync request. Each topic's dialogs map is rebuilt entry by entry and keeps only the dialog id. A
 * null topics map stays null. On the way out, null topic or dialog values stay null under their
 * keys.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.topics.TopicDialogStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.topics.TopicStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.topics.TopicsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.topics.TopicStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.topics.TopicsStateResponse
import com.dalsaLix.storage.domain.model.sync.topics.TopicDialogState
import com.dalsaLix.storage.domain.model.sync.topics.TopicState
import com.dalsaLix.storage.domain.model.sync.topics.TopicsState

fun TopicsStateResponse.mapToDomain() = TopicsState(
    isBarEnabled = isBarEnabled,
    isBarAtBottom = isBarAtBottom,
    shouldShowNoTopicAtFirst = shouldShowNoTopicAtFirst,
    topics = topics?.mapValues { it.value.mapToDomain() },
)

/**
 * The dialogs map is read as non-null here, so a response must carry it, even if empty. Each
 * dialog is copied down to a new state holding its id alone.
 */
fun TopicStateResponse.mapToDomain() = TopicState(
    topicId = topicId,
    name = name,
    icon = icon,
    order = order,
    isHidden = isHidden,
    dialogs = dialogs.mapValues { TopicDialogState(it.value.dialogId) },
)

fun TopicsState.mapToApi() = TopicsStateRequest(
    isBarEnabled = isBarEnabled,
    isBarAtBottom = isBarAtBottom,
    shouldShowNoTopicAtFirst = shouldShowNoTopicAtFirst,
    topics = topics?.mapValues { it.value?.mapToApi() },
)

/**
 * A null dialog entry in the domain map is sent as null, and is not skipped.
 */
fun TopicState.mapToApi() = TopicStateRequest(
    topicId = topicId,
    name = name,
    icon = icon,
    order = order,
    isHidden = isHidden,
    dialogs = dialogs.mapValues { entry -> entry.value?.let { TopicDialogStateRequest(it.dialogId) } },
)
