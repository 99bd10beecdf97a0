/*
 * Keeps text-to-speech settings in a preference file, with the cached voice and vibe lists stored
 * as JSON arrays. The enabled flag is keyed through withEnvironment, while the provider, both
 * lists and their update times are keyed through withTgAccount. The lists are encoded and decoded
 * with the injected Json on every access, so nothing is cached in memory. The update timestamps
 * read 0 until first written.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import androidx.core.content.edit
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TextToSpeechPreference(
    context: Context,
    private val telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    "ime_text_to_speech_prefs",
    telegramGateway,
    context,
), TextToSpeechPreferenceHelper {

    companion object {
        private const val KEY_FEATURE_ENABLED = "feature_enabled"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_VOICES = "voices"
        private const val KEY_VIBES = "vibes"
        private const val KEY_LAST_VOICES_UPDATE_TIME = "last_voices_update_time"
        private const val KEY_LAST_VIBES_UPDATE_TIME = "last_vibes_update_time"
    }

    /**
     * Defaults to true, so the feature counts as enabled until something stores false.
     */
    override var isFeatureEnabled: Boolean
        get() = mPref.getBoolean(withEnvironment(KEY_FEATURE_ENABLED), true)
        set(value) = mPref.putBoolean(withEnvironment(KEY_FEATURE_ENABLED), value)

    /**
     * The stored name is compared case-insensitively with each enum constant's name. If the key is
     * absent or matches nothing, the result is the default member of the first constant, e.g. a
     * stored "foo" with no such constant gives that fallback.
     */
    override var provider: TextToSpeechProviderSource
        get() {
            val str = mPref.getString(withTgAccount(KEY_PROVIDER), null)?.let {
                TextToSpeechProviderSource.values().find { provider -> provider.name.equalsIgnoreCase(it) }
            }

            return str ?: TextToSpeechProviderSource.values().first().default
        }
        set(value) = mPref.edit { putString(withTgAccount(KEY_PROVIDER), value.name) }

    /**
     * A missing key decodes as "[]", an empty list. Stored text that is not a valid JSON array of
     * voices makes decodeFromString throw, and this getter does not catch it.
     */
    override var voices: List<TTSVoice>
        get() = json.decodeFromString(
            ListSerializer(TTSVoice.serializer()),
            mPref.getString(withTgAccount(KEY_VOICES), "[]") ?: "",
        )
        set(value) = mPref.putString(
            withTgAccount(KEY_VOICES),
            json.encodeToString(ListSerializer(TTSVoice.serializer()), value),
        )

    /**
     * Same storage rules as voices: a missing key gives an empty list, and invalid stored JSON
     * throws.
     */
    override var vibes: List<TTSVibe>
        get() = json.decodeFromString(
            ListSerializer(TTSVibe.serializer()),
            mPref.getString(withTgAccount(KEY_VIBES), "[]") ?: "",
        )
        set(value) = mPref.putString(
            withTgAccount(KEY_VIBES),
            json.encodeToString(ListSerializer(TTSVibe.serializer()), value),
        )

    /**
     * 0 means the voice list has not been stored yet.
     */
    override var lastVoicesUpdateTime: Long
        get() = mPref.getLong(withTgAccount(KEY_LAST_VOICES_UPDATE_TIME), 0)
        set(value) = mPref.putLong(withTgAccount(KEY_LAST_VOICES_UPDATE_TIME), value)

    override var lastVibesUpdateTime: Long
        get() = mPref.getLong(withTgAccount(KEY_LAST_VIBES_UPDATE_TIME), 0)
        set(value) = mPref.putLong(withTgAccount(KEY_LAST_VIBES_UPDATE_TIME), value)
}
