/*
 * Lists premium features as tappable text cells, each opening its own settings screen, chat or
 * link. The screen stores no settings of its own, so the read and save hooks stay empty. All cells
 * are built in a single addAllNonNull call in fillItems, in the order they appear. The AI chat and
 * text-to-speech cells depend on feature checks made each time fillItems runs. When a check fails,
 * that cell is passed as null instead of a cell.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.recycler.item.base.TextCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAllNonNull
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.messages_filter.MessagesFiltersFragment
import com.dalsaLix.ui.tts.settings.TextToSpeechSettingsFragment
import com.dalsaLix.utils.helper.AiChatHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.browser.Browser
import org.telegram.ui.DialogsActivity
import org.telegram.ui.LanguageSelectActivity
import org.telegram.ui.PeerColorActivity
import org.telegram.ui.ThemeActivity

class ForkPremiumSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * The title comes from the fork string resources, while some cell labels come from the
     * Telegram string resources.
     */
    override fun getActionBarTitle(): String = forkString(R.string.fork_premium_features_collection)

    override fun readSettings() {}

    override fun saveSettings() {}

    override fun fillItems(items: MutableList<SimpleItem>) {
        // Every cell shares this premium icon, and only textIconResId tells the features apart.
        val premiumIcon = R.drawable.fork_ic_premium_feature

        // The last cell opens the support chat in a browser, building a t.me link from
        // ForkPremiumHelper.supportChatUsername.
        items.addAllNonNull(
            TextCellItem(
                text = forkString(R.string.settings_tools_profile_mark),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg_openprofile
            ) { presentFragment(PeerColorActivity.newInstanceForProfileMark(this)) },

            if (AiChatHelper.isFeatureEnabled()) {
                // This cell opens the bot named by AiChatHelper.getBotUsername through
                // messagesController rather than presenting a fragment.
                TextCellItem(
                    text = forkString(R.string.fork_premium_advanced_ai_access_title),
                    iconResId = premiumIcon,
                    textIconResId = R.drawable.fork_ic_ai
                ) { messagesController.openByUserName(AiChatHelper.getBotUsername(), this, 3, null) }
            } else {
                // Passing null keeps the remaining cells in their positions when the AI feature is
                // off.
                null
            },

            TextCellItem(
                text = forkString(R.string.fork_premium_hiding_messages_by_filters_title),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg_msgbubble3
            ) { presentFragment(MessagesFiltersFragment.newInstance()) },

            TextCellItem(
                text = forkString(R.string.fork_premium_chat_passcode_title),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg2_secret
            ) { presentFragment(DialogsActivity.newInstanceForSelectPasscodeMode()) },

            TextCellItem(
                text = forkString(R.string.settings_stories_options),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg_menu_stories
            ) { presentFragment(StoriesSettingsFragment()) },

            TextCellItem(
                text = telegramString(R.string.AppIcon),
                iconResId = premiumIcon,
                textIconResId = R.drawable.fork_app_icon_settings
            ) {
                // The app icon cell reuses the theme screen instead of having a screen of its own.
                val fragment = ThemeActivity(0)
                presentFragment(fragment)
                // Called right after presenting, so the scroll targets the "appIconHeaderRow" row
                // of the screen just pushed.
                AndroidUtilities.scrollToFragmentRow(parentLayout, "appIconHeaderRow")
            },

            TextCellItem(
                text = telegramString(R.string.PremiumPreviewTranslations),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg_translate
            ) {
                presentFragment(LanguageSelectActivity())
            },

            TextCellItem(
                text = telegramString(R.string.PremiumPreviewVoiceToText),
                iconResId = premiumIcon,
                textIconResId = R.drawable.menu_feature_voice
            ) { presentFragment(VoiceToTextProviderSettingsFragment()) },

            if (TextToSpeechHelper.isFeatureEnabled) {
                // Unlike the AI check above, the text-to-speech check is read as a property.
                TextCellItem(
                    text = forkString(R.string.fork_premium_text_to_voice_title),
                    iconResId = premiumIcon,
                    textIconResId = R.drawable.fork_ic_premium_settings_volume
                ) {
                    // The source value marks the text-to-speech settings as opened from this list
                    // item.
                    presentFragment(
                        TextToSpeechSettingsFragment.newInstance(
                            source = AnalyticsEvent.TTSSettingsOpened.Source.SETTINGS_ITEM
                        )
                    )
                }
            } else {
                // Passing null here leaves out the text-to-speech cell when its feature check is
                // off.
                null
            },

            TextCellItem(
                text = forkString(R.string.common_ime_ai),
                iconResId = premiumIcon,
                textIconResId = R.drawable.fork_ic_ai
            ) { presentFragment(AiSettingsFragment()) },

            TextCellItem(
                text = forkString(R.string.fork_premium_cross_platform_sync_title),
                iconResId = premiumIcon,
                textIconResId = R.drawable.fork_ic_sync_outline
            ) { presentFragment(SyncSettingsFragment()) },

            TextCellItem(
                text = forkString(R.string.settings_help_alert_premium_support_item_title),
                iconResId = premiumIcon,
                textIconResId = R.drawable.msg2_help
            ) { Browser.openUrl(context, "https://t.me/${ForkPremiumHelper.supportChatUsername}") }
        )
    }
}
