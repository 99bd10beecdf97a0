package com.dalsaLix.storage.domain.storage.ai

import com.dalsaLix.storage.data.locale.prefs.model.ai.AiChatActionPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiCreditsAltPaymentPrefEntity
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiEconomyPrefEntity
import com.dalsaLix.storage.domain.storage.BasePreferenceHelper

/**
 * AI bot chat commands, kept in shared preferences.
 */
interface AiBotChatPreferenceHelper : BasePreferenceHelper {
    fun isFeatureEnabled(): Boolean

    fun setFeatureEnabled(enabled: Boolean)

    fun isBotStartFlowPassed(): Boolean

    fun setBotStartFlowPassed(passed: Boolean)

    fun getBalance(): Float

    fun setBalance(balance: Float)

    fun getBotActions(): List<AiChatActionPrefEntity>

    fun setBotActions(value: List<AiChatActionPrefEntity>)

    fun getLastBotActionsFetchTime(): Long

    fun setLastBotActionsFetchTime(time: Long)

    fun getEconomyData(): AiEconomyPrefEntity?

    fun setEconomyData(entity: AiEconomyPrefEntity?)

    fun getLastEconomyDataFetchTime(): Long

    fun setLastEconomyDataFetchTime(time: Long)

    fun getAltPaymentData(): AiCreditsAltPaymentPrefEntity?

    fun setAltPaymentData(entity: AiCreditsAltPaymentPrefEntity?)

    fun getLastAltPaymentDataFetchTime(): Long

    fun setLastAltPaymentDataFetchTime(time: Long)
}
