/*
 * Lists the chat settings groups, each pairing a drawable resource id for its icon with string
 * resource ids for its name and info text.
 */
package com.dalsaLix.storage.domain.model.ai.chat

import com.dalsaLix.storage.R
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase

enum class AiChatSettingsGroupType(
    val iconResId: Int,
    val nameResId: Int,
    val infoTextResId: Int
) {
    ADJUSTMENTS(
        R.drawable.fork_ic_ai_improve,
        R.string.ai_chat_setting_adjustments,
        R.string.ai_chat_setting_adjustments_info
    ),
    TONES(
        R.drawable.fork_ic_ai_tone,
        R.string.ai_chat_setting_tones,
        R.string.ai_chat_setting_tones_info
    ),
    INTERACTIONS(
        R.drawable.fork_ic_ai_actions,
        R.string.ai_chat_setting_interactions,
        R.string.ai_chat_setting_interactions_info
    ),
    MODELS(
        R.drawable.fork_ic_ai_model,
        R.string.ai_chat_setting_models,
        R.string.ai_chat_setting_models_info
    ),
    ROLES(
        R.drawable.fork_ic_ai_role,
        R.string.ai_chat_setting_roles,
        R.string.ai_chat_setting_roles_info
    );

    companion object {
        /**
         * Returns only ADJUSTMENTS and TONES, in that order. The other three groups are left out.
         */
        fun getMessageSendingTypes() = listOf(ADJUSTMENTS, TONES)
        /**
         * Unlike Status.getByName, this returns null rather than a fallback when no entry name
         * matches by equalsIgnoreCase.
         */
        fun getByName(name: String) = AiChatSettingsGroupType.entries
            .firstOrNull { it.name.equalsIgnoreCase(name) }
    }
}
