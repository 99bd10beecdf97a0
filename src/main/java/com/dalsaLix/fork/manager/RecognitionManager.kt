/*
 * Stores one per-account preference, the fork voice-to-text switch, and decides whether that
 * feature applies given the user's premium status. It also picks a speech language code from the
 * app's current locale. readPreferences loads the flag, and diffSettings writes it back only when
 * it changed, passing that change into shouldUpdateUI. This manager puts nothing into sync state
 * and posts no UI notification.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.model.settings.recognition.RecognitionSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.LocaleController

class RecognitionManager(account: Int) : BaseAccountSettingsManager<RecognitionSettings, IFeatureSyncState>(account) {

    companion object {

        /**
         * Keys are the language codes offered for voice-to-text; only the keys are read, and mapOf
         * keeps them in the listed order, which decides which key a search finds first.
         */
        private val voiceToTextLanguages: Map<String, String> by lazy {
            mapOf(
                "ru-RU" to "Russian (Russia)",
                "ja-JP" to "Japanese (Japan)",
                "hi-IN" to "Hindi (India)",
                "fr-FR" to "French (France)",
                "pt-PT" to "Portuguese (Portugal)",
                "tr-TR" to "Turkish (Turkey)",
                "fa-IR" to "Persian (Iran)",
                "es-ES" to "Spanish (Spain)",
                "de-DE" to "German (Germany)",
                "ko-KR" to "Korean (South Korea)",
                "it-IT" to "Italian (Italy)",
                "ar-AE" to "Arabic (United Arab Emirates)",
                "jv-ID" to "Javanese (Indonesia)",
                "yue-Hant-HK" to "Chinese, Cantonese (Traditional, Hong Kong)",
                "vi-VN" to "Vietnamese (Vietnam)",
                "zh-TW (cmn-Hant-TW)" to "Chinese, Mandarin (Traditional, Taiwan)",
                "az-AZ" to "Azerbaijani (Azerbaijan)",
                "uz-UZ" to "Uzbek (Uzbekistan)",
                "uk-UA" to "Ukrainian (Ukraine)",
                "en-US" to "English (United States)",
                "en-GB" to "English (United Kingdom)",
            )
        }

        /**
         * Picks the first key that contains the locale's language tag as a substring, so a bare
         * language matches its regional key: tag "ru" gives "ru-RU". A tag with no containing key,
         * such as "en-AU", falls back to "en-US".
         */
        val voiceToTextLangCode: String
            get() {
                val currentLanguageTag = LocaleController.getInstance().currentLocale.toLanguageTag()

                return voiceToTextLanguages.keys.find { it.contains(currentLanguageTag) } ?: "en-US"
            }
    }

    object PreferenceKeys {
        /**
         * Built lazily so the fork prefix is added once and the same key string is reused for
         * reading and writing.
         */
        val shouldUseForkVoiceToText: String by lazy { "isForkVoiceToTextEnabled".withForkPrefix() }
    }

    override val managerName: String
        get() = "recognition"

    /**
     * The flag defaults to false when it has never been written.
     */
    override fun readPreferences(): RecognitionSettings {
        return RecognitionSettings(
            shouldUseForkVoiceToText = preferences.getBoolean(
                PreferenceKeys.shouldUseForkVoiceToText,
                false
            )
        )
    }

    override fun getPreferenceKeys(): List<String> {
        return listOf(
            PreferenceKeys.shouldUseForkVoiceToText,
        )
    }

    override fun diffSettings(
        oldSettings: RecognitionSettings,
        newSettings: RecognitionSettings,
        stateLazy: Lazy<IFeatureSyncState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // Only this one field is compared, and the preference is written only when it differs, so
        // an unchanged value causes no write.
        var isAnythingChanged: Boolean = oldSettings.shouldUseForkVoiceToText != newSettings.shouldUseForkVoiceToText

        if (isAnythingChanged) {
            preferences.edit {
                putBoolean(
                    PreferenceKeys.shouldUseForkVoiceToText, newSettings.shouldUseForkVoiceToText
                )
            }
        }

        shouldUpdateUI orAssign isAnythingChanged
    }

    override fun onReload() {}

    override fun updateUI() {}

    /**
     * The stored flag counts only when both userConfig and ForkPremiumHelper report premium.
     * Otherwise the result is the negation of userConfig.isPremium: true for a non-premium user,
     * false for a premium user whom the helper does not see as premium.
     */
    fun shouldUseForkVoiceToText(settings: RecognitionSettings = this.settings): Boolean = if (userConfig.isPremium && ForkPremiumHelper.isPremium()) {
        settings.shouldUseForkVoiceToText
    } else !userConfig.isPremium
}
