/*
 * Stores AI bot chat state in the "ime_ai_bot_prefs" preferences through BasePreference's mPref: a
 * feature flag, a start-flow flag, a balance, and three cached JSON payloads (bot actions, economy
 * data, alt payment data), each with a last-fetch time. Keys are scoped in three ways: the feature
 * flag is prefixed with the current environment name, the start-flow flag and balance use keys
 * built by withTgAccount, and the cached payloads and their times use fixed keys. Payloads are
 * encoded with the injected Json, and readers turn any decode failure into an empty or null result
 * after logging it.
 */
package com.dalsaLix.storage.data.locale.prefs.impl.ai

import android.content.Context

import com.dalsaLix.storage.data.locale.prefs.impl.BasePreference
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiChatActionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiCreditsAltPaymentPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiEconomyPrefEntity
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putFloat
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.ai.AiBotChatPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AiBotChatPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
) : BasePreference(
    "ime_ai_bot_prefs",
    telegramGateway,
    context,
), AiBotChatPreferenceHelper {

    /**
     * Defaults to true when nothing has been stored. The key carries the environment name, so each
     * environment keeps its own flag.
     */
    override fun isFeatureEnabled(): Boolean {
        return mPref.getBoolean(
            withPrefix(EnvironmentManager.environment.name, "feature_enabled"),
            true,
        )
    }

    override fun setFeatureEnabled(enabled: Boolean) {
        mPref.putBoolean(withPrefix(EnvironmentManager.environment.name, "feature_enabled"), enabled)
    }

    override fun isBotStartFlowPassed(): Boolean {
        // Stays false until setBotStartFlowPassed(true) writes the withTgAccount-scoped key.
        return mPref.getBoolean(withTgAccount("bot_start_flow_passed"), false)
    }

    override fun setBotStartFlowPassed(passed: Boolean) {
        mPref.putBoolean(withTgAccount("bot_start_flow_passed"), passed)
    }

    override fun getBalance(): Float {
        // Returns 0.0f when no balance has been stored under the withTgAccount key.
        return mPref.getFloat(withTgAccount("balance"), 0.0f)
    }

    override fun setBalance(balance: Float) {
        mPref.putFloat(withTgAccount("balance"), balance)
    }

    override fun getBotActions(): List<AiChatActionPrefEntity> {
        // A missing key yields "[]" and so an empty list, and the elvis branch also turns a null
        // string into an empty list.
        return mPref.getString("bot_actions", "[]")?.let {
            try {
                json.decodeFromString<List<AiChatActionPrefEntity>>(it)
            } catch (e: Exception) {
                e.timberErr()
                emptyList()
            }
        } ?: emptyList()
    }

    override fun setBotActions(value: List<AiChatActionPrefEntity>) {
        mPref.putString(
            "bot_actions",
            json.encodeToString(value),
        )
    }

    /**
     * 0L means no fetch time has been recorded yet.
     */
    override fun getLastBotActionsFetchTime(): Long {
        return mPref.getLong("last_bot_actions_fetch_time", 0L)
    }

    override fun setLastBotActionsFetchTime(time: Long) {
        mPref.putLong("last_bot_actions_fetch_time", time)
    }

    override fun getEconomyData(): AiEconomyPrefEntity? {
        // A missing key returns null without attempting to decode.
        return mPref.getString("economy_data", null)?.let {
            try {
                json.decodeFromString<AiEconomyPrefEntity>(it)
            } catch (e: Exception) {
                e.timberErr()
                null
            }
        }
    }

    /**
     * A null entity is written as the JSON text null rather than removing the key, so
     * getEconomyData still returns null for it.
     */
    override fun setEconomyData(entity: AiEconomyPrefEntity?) {
        mPref.putString(
            "economy_data",
            json.encodeToString(entity),
        )
    }

    override fun getLastEconomyDataFetchTime(): Long {
        return mPref.getLong("last_economy_data_fetch_time", 0L)
    }

    override fun setLastEconomyDataFetchTime(time: Long) {
        mPref.putLong("last_economy_data_fetch_time", time)
    }

    override fun getAltPaymentData(): AiCreditsAltPaymentPrefEntity? {
        // Follows the same pattern as getEconomyData: null when the key is absent, and null after
        // logging when decoding fails.
        return mPref.getString("alt_payment_data", null)?.let {
            try {
                json.decodeFromString<AiCreditsAltPaymentPrefEntity>(it)
            } catch (e: Exception) {
                e.timberErr()
                null
            }
        }
    }

    /**
     * As with setEconomyData, null is written as JSON text and is not removed.
     */
    override fun setAltPaymentData(entity: AiCreditsAltPaymentPrefEntity?) {
        mPref.putString(
            "alt_payment_data",
            json.encodeToString(entity),
        )
    }

    override fun getLastAltPaymentDataFetchTime(): Long {
        return mPref.getLong("last_alt_payment_data_fetch_time", 0L)
    }

    override fun setLastAltPaymentDataFetchTime(time: Long) {
        mPref.putLong("last_alt_payment_data_fetch_time", time)
    }
}
