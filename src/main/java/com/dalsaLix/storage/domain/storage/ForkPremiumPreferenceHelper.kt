/*
 * Declares stored premium-status values as read-only properties, with set methods for most of
 * them. isPremium has no setter, so it can only be read here. Tier, lite and gifted flags, expiry
 * time and related ids are each written by their own call, so a caller updating status must make
 * every call itself.
 */
package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier

interface ForkPremiumPreferenceHelper : BasePreferenceHelper {
	val premiumTier: PremiumStatusTier

	val isPremium: Boolean

	val isPremiumLiteEnabled: Boolean

	val isPremiumGifted: Boolean

	val validUntil: Long

	val isIntroDemoShown: Boolean

	val premiumSupportChatUsername: String

	val referralPremiumDeviceId: String

	val botPurchaseRestrictedUserIds: String?

	val lastShownMainGiftPremiumAdId: String?

	val subscriptionPlatform: String

	// ==============================================================================================================

	fun setPremiumTier(value: PremiumStatusTier)

	fun setPremiumLiteEnabled(value: Boolean)

	fun setPremiumGifted(value: Boolean)

	fun setValidUntil(value: Long)

	fun setIntroDemoShown(value: Boolean)

	fun setPremiumSupportChatUsername(value: String)

	fun setReferralPremiumDeviceId(value: String)

	fun setBotPurchaseRestrictedUserIds(value: String?)

	fun setLastShownMainGiftPremiumAdId(value: String?)

	fun setSubscriptionPlatform(value: String)
}
