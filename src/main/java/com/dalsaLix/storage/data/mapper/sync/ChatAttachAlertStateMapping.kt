/*
 * Converts chat attach alert sync state between network responses, domain models and network
 * requests, in two directions: responses become domain objects and domain objects become requests.
 * The state nests two levels of string-keyed maps, dialog types that each hold buttons, and each
 * level's mapper calls the mapper of the level below it. Keys are copied unchanged.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.chat_attach_alert.ChatAttachAlertButtonStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.chat_attach_alert.ChatAttachAlertDialogTypeStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.chat_attach_alert.ChatAttachAlertStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert.ChatAttachAlertButtonStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert.ChatAttachAlertDialogTypeStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert.ChatAttachAlertStateResponse
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertButtonState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertDialogTypeState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertState

fun ChatAttachAlertStateResponse.mapToDomain(): ChatAttachAlertState {
    val isGalleryCameraPreviewDisabled = isGalleryCameraPreviewDisabled
    // Stays null when the response carries no dialog types
    val chatAttachAlertState = dialogTypes?.let { chats ->
        val states = mutableMapOf<String, ChatAttachAlertDialogTypeState>()
        // The new map comes from mutableMapOf, so it keeps the source's iteration order, and each
        // dialog type is converted through the response-to-domain mapper below.
        chats.forEach { chat ->
            states[chat.key] = chat.value.mapToDomain()
        }
        states
    }

    return ChatAttachAlertState(
        isGalleryCameraPreviewDisabled = isGalleryCameraPreviewDisabled,
        dialogTypes = chatAttachAlertState
    )
}

fun ChatAttachAlertState.mapToApi(): ChatAttachAlertStateRequest {
    val isGalleryCameraPreviewDisabled = isGalleryCameraPreviewDisabled
    // A null map gives a null request map, and a null entry stays a null entry under the same key,
    // so {"a": null} becomes {"a": null}.
    val chatAttachAlertState = dialogTypes?.let { chats ->
        val states = mutableMapOf<String, ChatAttachAlertDialogTypeStateRequest?>()
        chats.forEach { chat ->
            states[chat.key] = chat.value?.mapToApi()
        }
        states
    }
    return ChatAttachAlertStateRequest(
        isGalleryCameraPreviewDisabled = isGalleryCameraPreviewDisabled,
        dialogTypes = chatAttachAlertState
    )
}

fun ChatAttachAlertDialogTypeStateResponse.mapToDomain(): ChatAttachAlertDialogTypeState {
    val type = dialogType
    val chatAttachAlertButtonStates = mutableMapOf<String, ChatAttachAlertButtonState>()
    // Unlike dialogTypes, buttons is read without a null check, so an empty map gives an empty
    // button map rather than null.
    buttons.forEach { chat ->
        chatAttachAlertButtonStates[chat.key] = chat.value.mapToDomain()
    }

    return ChatAttachAlertDialogTypeState(
        dialogType = type,
        buttons = chatAttachAlertButtonStates
    )
}

fun ChatAttachAlertDialogTypeState.mapToApi(): ChatAttachAlertDialogTypeStateRequest {
    val type = dialogType
    val chatAttachAlertButtonStates = mutableMapOf<String, ChatAttachAlertButtonStateRequest?>()
    // Null button entries are kept as null instead of being dropped, matching the nullable value
    // type of the request map.
    buttons.forEach { chat ->
        chatAttachAlertButtonStates[chat.key] = chat.value?.mapToApi()
    }
    return ChatAttachAlertDialogTypeStateRequest(
        dialogType = type,
        buttons = chatAttachAlertButtonStates
    )
}

/**
 * Copies the two fields one to one, with no defaults applied.
 */
fun ChatAttachAlertButtonStateResponse.mapToDomain(): ChatAttachAlertButtonState {
    return ChatAttachAlertButtonState(
        button = button,
        isEnabled = isEnabled
    )
}

fun ChatAttachAlertButtonState.mapToApi(): ChatAttachAlertButtonStateRequest {
    return ChatAttachAlertButtonStateRequest(
        button = button,
        isEnabled = isEnabled
    )
}
