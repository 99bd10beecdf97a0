/*
 * Declares read-only stored analytics values, mostly last-check and last-update timestamps, each
 * paired with an explicit setter method. Reads go through val properties and writes only through
 * the set functions, so callers cannot assign the properties directly.
 */
package com.dalsaLix.storage.domain.storage

interface AnalyticsPreferenceHelper : BasePreferenceHelper {
	/**
	 * This property is nullable, yet its setter takes a non-null String, so this interface gives
	 * no way to clear it back to null.
	 */
	val telegramAccountAgeBucket: String?

	val telegramAccountAgeCheckTime: Long

	val adProfileTgWalletLastCheckTime: Long

	val adProfileTgWalletLastUpdateTime: Long

	val adProfileGiftsLastUpdateTime: Long

	val adProfileChannelsLastUpdateTime: Long

	val openAsPremiumUserLastUpdateTime: Long

	val openAsForkPremiumUserLastUpdateTime: Long

	val activeDesktopUserLastUpdateTime: Long

	val multiPanelIsEnabledLastUpdateTime: Long

	val isUserLoginFinishedSent: Boolean

	// ==============================================================================================================

	fun setTelegramAccountAgeBucket(value: String)

	fun setTelegramAccountAgeCheckTime(value: Long)

	fun setAdProfileTgWalletLastCheckTime(value: Long)

	fun setAdProfileTgWalletLastUpdateTime(value: Long)

	fun setAdProfileGiftsLastUpdateTime(value: Long)

	fun setAdProfileChannelsLastUpdateTime(value: Long)

	fun setOpenAsPremiumUserLastUpdateTime(value: Long)

	fun setOpenAsForkPremiumUserLastUpdateTime(value: Long)

	fun setActiveDesktopUserLastUpdateTime(value: Long)

	fun setMultiPanelIsEnabledLastUpdateTime(value: Long)

	fun setUserLoginFinishedSent(value: Boolean)
}
