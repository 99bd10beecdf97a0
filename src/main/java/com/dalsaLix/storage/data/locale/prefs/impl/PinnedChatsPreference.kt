/*
 * Caches pinned chats, dismissed chat ids and the last fetch time in ime_pinned_chats_prefs, each
 * under a key built by scopedKey. The list and the set are stored as JSON strings and decoded on
 * every read. A read falls back to empty when the key is missing or the stored text fails to
 * decode.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.locale.prefs.model.pinnedchats.PinnedChatPrefEntity
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.PinnedChatsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class PinnedChatsPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    preferenceName = "ime_pinned_chats_prefs",
    telegramGateway = telegramGateway,
    context = context,
), PinnedChatsPreferenceHelper {

    /**
     * Each read decodes a fresh list; a missing key yields "[]" and so an empty list, corrupt text
     * is logged and read as empty, and the setter overwrites the whole list.
     */
    override var cachedChats: List<PinnedChatPrefEntity>
        get() {
            val raw = mPref.getString(scopedKey("cached_chats"), "[]")
            return raw?.let {
                try {
                    json.decodeFromString(ListSerializer(PinnedChatPrefEntity.serializer()), it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) = mPref.putString(
            scopedKey("cached_chats"),
            json.encodeToString(ListSerializer(PinnedChatPrefEntity.serializer()), value),
        )

    /**
     * Decoded as a Set, so a stored array such as [5,5,7] reads back as {5,7}.
     */
    override var dismissedChatIds: Set<Long>
        get() {
            val raw = mPref.getString(scopedKey("dismissed_chat_ids"), "[]")
            return raw?.let {
                try {
                    json.decodeFromString(SetSerializer(Long.serializer()), it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptySet()
                }
            }.orEmpty()
        }
        set(value) = mPref.putString(
            scopedKey("dismissed_chat_ids"),
            json.encodeToString(SetSerializer(Long.serializer()), value),
        )

    /**
     * Reads 0 when no fetch time has been stored.
     */
    override var lastFetchTime: Long
        get() = mPref.getLong(scopedKey("last_fetch_time"), 0)
        set(value) = mPref.putLong(scopedKey("last_fetch_time"), value)
}
