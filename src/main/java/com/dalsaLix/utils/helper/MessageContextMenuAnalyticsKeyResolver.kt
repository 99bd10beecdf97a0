package com.dalsaLix.utils.helper

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.ToDoQuickReminderType
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

object MessageContextMenuAnalyticsKeyResolver {

    /**
     * Built on first use. A later put for an equal key replaces the earlier value, so the order of
     * the IdFabric.Menu entries against the numbered ones decides which key wins if their ids
     * coincide.
     */
    private val idToKey: Map<Int, String> by lazy {
        hashMapOf<Int, String>().apply {
            put(0, "retry")
            put(1, "delete")
            put(2, "forward")
            put(3, "copy")
            put(4, "save_to_gallery")
            put(5, "apply_localization_or_theme")
            put(6, "share")
            put(7, "save_to_gallery_2")
            put(8, "reply")
            put(9, "add_to_stickers_or_masks")
            put(10, "save_to_downloads_or_music")
            put(11, "add_to_gifs")
            put(12, "edit")
            put(13, "pin")
            put(14, "unpin")
            put(15, "add_contact")
            put(16, "copy_phone_number")
            put(17, "call")
            put(18, "call_again")
            put(19, "rate_call")
            put(20, "add_sticker_to_favorites")
            put(21, "delete_sticker_from_favorites")
            put(22, "copy_link")
            put(23, "report_chat")
            put(24, "cancel_sending")
            put(25, "unvote")
            put(26, "stop_poll_or_quiz")
            put(27, "view_replies_or_thread")
            put(28, "statistics")
            put(29, "translate")
            put(30, "transcribe")
            put(31, "hide_sponsored_message")
            put(32, "view_in_topic")
            put(33, "about_revenue_sharing_ads")
            put(34, "report_ad")
            put(35, "remove_ads")
            // The numbering jumps from 35 to 100 and skips 101 and 105, so those ids resolve to
            // null.
            put(100, "send_now")
            put(102, "edit_schedule_time")
            put(103, "speed_promo")
            put(104, "open_profile")
            put(106, "fact_check")
            put(107, "edit_price")
            put(108, "gift")
            put(109, "edit_todo")
            put(110, "add_to_todo")
            put(111, "suggestion_edit_price")
            put(112, "suggestion_edit_time")
            put(113, "suggestion_edit_message")
            put(114, "suggestion_add_offer")

            // Custom context menu ids
            put(IdFabric.Menu.SHARE, "share")
            put(IdFabric.Menu.MESSAGE_COPY_IMAGE, "copy_image")
            put(IdFabric.Menu.MESSAGE_SAVE_AS, "save_as")
            put(IdFabric.Menu.MESSAGE_EDIT_TEMPLATE, "edit_template")
            put(IdFabric.Menu.MESSAGE_FORWARD_CLOUD, "forward_cloud")
            put(IdFabric.Menu.MESSAGE_SAVE_CLOUD, "save_cloud")
            put(IdFabric.Menu.MESSAGE_FORWARD_WHATSAPP, "forward_whatsapp")
            put(IdFabric.Menu.MESSAGE_FORWARD_WHATSAPP_BUSINESS, "forward_whatsapp_business")
            put(IdFabric.Menu.MESSAGE_FORWARD_VIBER, "forward_viber")
            put(IdFabric.Menu.MESSAGE_DELETE_FROM_CACHE, "delete_from_cache")
            put(IdFabric.Menu.TODO_CREATE_TASK, "todo_create_task")
            put(IdFabric.Menu.TODO_REMIND, "todo_remind")
            put(IdFabric.Menu.AI, "ai")
            put(IdFabric.Menu.AI_SUMMARIZE, "ai_summarize")
            put(IdFabric.Menu.AI_ASK, "ai_ask")
            put(IdFabric.Menu.AI_BOT, "ai_bot")
            put(IdFabric.Menu.AI_HIDE_SUMMARY, "ai_hide_summary")
            put(IdFabric.Menu.TTS_LISTEN, "tts_listen")
            put(IdFabric.Menu.BOOKMARKS, "bookmarks")
            put(IdFabric.Menu.BOOKMARKS_CREATE_TOPIC, "bookmarks_create_topic")
            put(IdFabric.Menu.GO_TO_ORIGINAL, "go_to_original")
        }
    }

    /**
     * Only the sign is checked: any negative id counts, while 0 and positive ids never do.
     */
    @JvmStatic
    fun isForkOption(id: Int): Boolean = id < 0

    @JvmStatic
    fun resolveAnalyticsId(id: Int): String? {
        val mapped = idToKey[id]
        // An unmapped id returns null in every case; the debug line is written only when logs are
        // enabled.
        if (mapped == null && StorageGateway.isLogsEnabled) {
            Timber.d("Unknown message context menu optionId: $id")
        }
        return mapped
    }

    /**
     * Analytics id for TODO quick-reminder subitems (choose one of type index 0..N).
     */
    @JvmStatic
    fun resolveTodoRemindSubItemAnalyticsId(subItemId: String): String? {
        return try {
            val index = subItemId.toInt()
            val reminderType = ToDoQuickReminderType.valueByIndex(index)
            "todo_remind_${reminderType.rawStringValueForAnalyticsEvent()}"
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled) {
                Timber.e(e, "Failed to resolve TODO remind subitem id for analytics");
            }
            null
        }
    }

    @JvmStatic
    fun resolveBookmarksSubItemAnalyticsId(optionId: Int): String {
        // Every id other than the create-topic id is reported as a save-to-topic, even an id
        // unrelated to bookmarks.
        return if (optionId == IdFabric.Menu.BOOKMARKS_CREATE_TOPIC) {
            "bookmarks_create_topic"
        } else {
            "bookmarks_save_to_topic"
        }
    }

    /**
     * Analytics key for a message context menu optionId. Ids in [aiChatSubItemIds] are resolved
     * through the AI bot chat action at the same position.
     */
    @JvmStatic
    fun resolveMessageContextMenuAnalyticsId(
        optionId: Int,
        aiChatSubItemIds: List<Int>,
        aiBotChatActions: List<AiBotChatAction>?,
    ): String? {
        // Ids in this list never fall back to the general map. With ids [501, 502] and actions
        // with ids "sum" and "", 501 gives "ai_action_sum" and 502 gives null. If an id appears
        // twice, indexOf picks its first position.
        if (optionId in aiChatSubItemIds) {
            val idx = aiChatSubItemIds.indexOf(optionId)
            // A null action list, or one shorter than the id list, gives null for the ids that
            // have no action at their position.
            if (idx >= 0 && aiBotChatActions != null && idx < aiBotChatActions.size) {
                val action = aiBotChatActions[idx]
                if (action.id.isNotEmpty()) {
                    return "ai_action_${action.id}"
                }
            }
            return null
        }
        return resolveAnalyticsId(optionId)
    }
}
