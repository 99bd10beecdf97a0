/*
 * Declares each hint as a singleton object that pairs a preferences key with how many times the
 * hint may be shown.
 */
package com.dalsaLix.storage.domain.model.common

import com.dalsaLix.storage.data.manager.common.EnvironmentManager

sealed class Hint(
    val prefsKey: String,
    val timesToShow: Int = EnvironmentManager.currentEnvironmentInfo.hintDefaultShowsCount
) {

    object ChatActionModeOptions : Hint("chat_action_mode_options")

    object BookmarkMessage : Hint("bookmark_message")

    object UnreadMessagesSummary : Hint("unread_messages_summary")

    object ToDoCreateTaskInfo : Hint("create_task_info", timesToShow = 5)

    object RoundVideoMirror : Hint("round_video_mirror")

    object MainTabsManage : Hint("main_tabs_manage", timesToShow = 2)

    object SettingsFeaturesManage : Hint("settings_features_manage", timesToShow = 2)

    /**
     * All AI chat hints share a fixed count of two instead of the environment default.
     */
    sealed class AiChat(
        prefsKey: String
    ) : Hint(prefsKey, timesToShow = 2) {

        object ApplyResponse : AiChat("ai_chat_apply_response")

        object AttachChatHistory : AiChat("ai_chat_attach_history")

        object Settings : AiChat("ai_chat_settings")
    }

    companion object
}
