/*
 * Converts the synced hidden-dialog map between response, domain and request forms. The one
 * non-trivial step is the key sign: the read side restores it from each entry's peer id, and the
 * write side strips it.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.hidden_dialogs.HiddenDialogsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.hidden_dialogs.HiddenDialogsStateResponse
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.sync.hidden_dialogs.HiddenDialogState
import com.dalsaLix.storage.domain.model.sync.hidden_dialogs.HiddenDialogsState

import kotlin.math.abs

fun HiddenDialogsStateResponse.mapToDomain(): HiddenDialogsState {
    val hiddenDialogs = hiddenDialogs?.let { dialogsMap ->
        // Keys arrive unsigned; the sign is taken from the mapped peer id
        dialogsMap.mapKeys { dialogEntry ->
            val peerId = dialogEntry.value.mapToDomain()
            // Example: key 42 whose value maps to -7 becomes -42, while a peer id of 0 or more
            // leaves it as 42.
            return@mapKeys if (peerId < 0) -dialogEntry.key else dialogEntry.key
        }.mapValues { dialogEntry ->
            HiddenDialogState(dialogEntry.value.mapToDomain())
        }
    }
    return HiddenDialogsState(hiddenDialogs)
}

fun HiddenDialogsState.mapToApi(telegramGateway: TelegramGateway): HiddenDialogsStateRequest {
    // Keys 42 and -42 both become 42 here, and mapKeys keeps the later entry.
    val dialogsMap = hiddenDialogs?.mapKeys { dialogEntry -> abs(dialogEntry.key) }
        ?.mapValues { dialogEntry -> dialogEntry.value?.dialogId?.mapToApiPeerId(telegramGateway) }
    return HiddenDialogsStateRequest(dialogsMap)
}
