/*
 * Describes the app's own premium features and turns them into the PremiumFeatureData rows the
 * premium preview screen uses. Each constant holds an icon, a title, a description and an optional
 * video name. From the video name it builds a preview URL and a local file name. Each feature gets
 * an integer id taken from its ordinal and moved to the very bottom of the Int range. The
 * companion's lookups match on that id to tell these features apart and to map an id back to its
 * constant.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.model.common.ForkVideoPreviewData
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.addNewSpan
import com.dalsaLix.utils.extentions.common.addSoonSpan
import com.dalsaLix.utils.helper.ForkPremiumHelper

import org.telegram.messenger.R
import org.telegram.ui.PremiumPreviewFragment.PremiumFeatureData

/**
 * isComingSoon and isNew default to false. They only change how the title is decorated in
 * getPremiumFeaturesArrayList.
 */
enum class ForkPremiumFeatureData(
    val iconResId: Int,
    val titleResId: Int,
    val descriptionId: Int,
    val videoName: String?,
    val isComingSoon: Boolean = false,
    val isNew: Boolean = false
) {
    VOICE_TO_TEXT(
        R.drawable.msg_premium_voice,
        R.string.fork_premium_voice_to_text_title,
        R.string.fork_premium_voice_to_text_description,
        "voice-to-text",
    ),
    DISABLE_ADS(
        R.drawable.msg_premium_ads,
        R.string.fork_premium_disable_ads_title,
        R.string.fork_premium_disable_ads_description,
        "disable-ads"
    ),
    AI(
        R.drawable.fork_ic_ai,
        R.string.fork_premium_advanced_ai_access_title,
        R.string.fork_premium_advanced_ai_access_description,
        "ai-access"
    ),
    TODO(
        R.drawable.fork_ic_todo_list,
        R.string.fork_premium_to_do_list_title,
        R.string.fork_premium_to_do_list_description,
        null
    ),
    DIALOG_PASSCODE(
        R.drawable.fork_ic_chat_password_filled,
        R.string.fork_premium_chat_passcode_title,
        R.string.fork_premium_chat_password_description,
        "chat-passcode"
    ),
    REALTIME_TRANSLATION(
        R.drawable.msg_premium_translate,
        R.string.fork_premium_real_time_translation_title,
        R.string.fork_premium_real_time_translation_description,
        "realtime-translation"
    ),
    TEXT_TO_VOICE(
        R.drawable.fork_ic_premium_text_to_voice,
        R.string.fork_premium_text_to_voice_title,
        R.string.fork_premium_text_to_voice_description,
        null
    ),
    PREMIUM_ICONS(
        R.drawable.msg_premium_icons,
        R.string.fork_premium_exclusive_icons_title,
        R.string.fork_premium_exclusive_icons_description,
        null
    ),
    CROSS_PLATFORM_SYNC(
        R.drawable.fork_ic_sync,
        R.string.fork_premium_cross_platform_sync_title,
        R.string.fork_premium_cross_platform_sync_description,
        "sync",
    ),
    X2_ACCOUNTS(
        R.drawable.msg_premium_limits,
        R.string.fork_premium_x2_connected_accounts_title,
        R.string.fork_premium_x2_connected_accounts_description,
        null
    ),
    PROFILE_MARK(
        R.drawable.fork_ic_premium_profile_mark,
        R.string.fork_premium_premium_profile_mark_title,
        R.string.fork_premium_premium_profile_mark_description,
        "profile-mark"
    ),
    DISABLE_STORIES(
        R.drawable.msg_filled_stories,
        R.string.fork_premium_stories_settings_title,
        R.string.fork_premium_stories_settings_description,
        "hide-stories",
    ),
    PREMIUM_SUPPORT(
        R.drawable.fork_ic_premium_support,
        R.string.fork_premium_premium_support_title,
        R.string.fork_premium_premium_support_description,
        "support"
    ),
    MESSAGES_FILTER(
        R.drawable.fork_ic_messages_filter,
        R.string.fork_premium_hiding_messages_by_filters_title,
        R.string.fork_premium_hiding_messages_by_filters_description,
        "filters"
    );

    /**
     * Adding Int.MIN_VALUE to the ordinal gives ids that count up from the lowest Int.
     * VOICE_TO_TEXT (ordinal 0) is -2147483648, and MESSAGES_FILTER (ordinal 13) is -2147483635.
     * Reordering or inserting constants changes the ids, so an id stored elsewhere would then
     * point to another feature.
     */
    val id: Int
        get() = ordinal + Int.MIN_VALUE

    /**
     * A new object is built on each access. Only PREMIUM_SUPPORT is marked as voice, and only
     * CROSS_PLATFORM_SYNC and MESSAGES_FILTER force looping.
     */
    val forkVideoPreviewData: ForkVideoPreviewData
        get() {
            val isVoice = this == PREMIUM_SUPPORT
            return ForkVideoPreviewData(
                videoUrl = buildVideoUrl(),
                videoName = buildFullVideoName(),
                isVoice = isVoice,
                isForceLoop = this == CROSS_PLATFORM_SYNC || this == MESSAGES_FILTER
            )
        }

    private fun buildVideoUrl(): String {
        if (videoName == null) {
            return ""
        }
        return AppConfiguration.Api.premiumApiBaseUrl + "feature/" + videoName + "/intro-android.mp4"
    }

    /**
     * Mirrors buildVideoUrl's null rule. CROSS_PLATFORM_SYNC gives "premium_sync.mp4", and
     * features without a video give an empty name.
     */
    private fun buildFullVideoName(): String {
        if (videoName == null) {
            return ""
        }
        return "premium_$videoName.mp4"
    }

    companion object {
        @JvmStatic
        fun getPremiumFeaturesArrayList(resourceManager: ResourceManager): ArrayList<PremiumFeatureData> {
            // Rows follow declaration order, so the screen's order is the order of the constants
            // above.
            return entries.map { feature ->
                val baseTitle = resourceManager.getString(feature.titleResId)
                // isComingSoon is checked first, so a feature flagged both ways gets only the
                // "soon" span.
                val titleSequence: CharSequence = when {
                    feature.isComingSoon -> baseTitle.addSoonSpan()
                    feature.isNew -> baseTitle.addNewSpan()
                    else -> baseTitle
                }

                PremiumFeatureData(
                    feature.id,
                    feature.iconResId,
                    titleSequence,
                    when (feature) {
                        // Only the voice-to-text description is formatted with an argument: the
                        // current minute limit, read from ForkPremiumHelper each time the list is
                        // built.
                        VOICE_TO_TEXT -> resourceManager.getString(
                            feature.descriptionId,
                            ForkPremiumHelper.voiceToTextLimitMinutes
                        )

                        else -> resourceManager.getString(feature.descriptionId)
                    }
                )
            }.toArrayList()
        }

        @JvmStatic
        fun isForkFeatureType(type: Int): Boolean {
            // True only for ids in the block that starts at Int.MIN_VALUE and has one id per
            // constant.
            return entries.any { it.id == type }
        }

        @JvmStatic
        fun getByType(type: Int): ForkPremiumFeatureData {
            // An unknown id does not fail. It falls back to the first constant, VOICE_TO_TEXT, so
            // callers should check isForkFeatureType first if the fallback matters.
            return entries.find { it.id == type } ?: entries.first()
        }
    }
}
