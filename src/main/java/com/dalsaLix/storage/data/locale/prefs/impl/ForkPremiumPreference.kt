/*
 * Keeps premium subscription state in the ime_fork_premium_prefs file, with each property reading
 * or writing one key through the inherited mPref. Most keys pass through withTgAccount, and the
 * intro-demo and lite flags pass through withEnvironment. Two keys are used bare, so a value may
 * be kept per account, per environment or once per file. Nothing is cached: each getter reads the
 * stored value, or its default, on every access.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper

/**
 * The optional scope is handed to BasePreference unchanged, and it is null when omitted.
 */
class ForkPremiumPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    scope: String? = null,
) : BasePreference(
    preferenceName = "ime_fork_premium_prefs",
    telegramGateway = telegramGateway,
    context = context,
    scope = scope,
), ForkPremiumPreferenceHelper {

    /**
     * True only for the PREMIUM tier, so every other tier, including whatever map returns when no
     * tier is stored, counts as not premium.
     */
    override val isPremium: Boolean
        get() = premiumTier == PremiumStatusTier.PREMIUM

    override val premiumTier: PremiumStatusTier
        get() = PremiumStatusTier.map(
            mPref.getString(
                withTgAccount("tier"),
                "",
            ),
        )

    /**
     * Stores rawName, so premiumTier reads the tier back only as far as PremiumStatusTier.map
     * accepts that same string.
     */
    override fun setPremiumTier(value: PremiumStatusTier) = mPref.putString(
        withTgAccount("tier"),
        value.rawName,
    )

    /**
     * Defaults to true when nothing has been stored for this key.
     */
    override val isPremiumGifted: Boolean
        get() = mPref.getBoolean(withTgAccount("premium_gifted"), true)

    override fun setPremiumGifted(value: Boolean) = mPref.putBoolean(
        withTgAccount("premium_gifted"),
        value,
    )

    override val validUntil: Long
        get() = mPref.getLong(withTgAccount("valid_until"), 0)

    override fun setValidUntil(value: Long) = mPref.putLong(withTgAccount("valid_until"), value)

    override val subscriptionPlatform: String
        get() = mPref.getString(
            withTgAccount("subscription_platform"),
            "",
        ).orEmpty()

    override fun setSubscriptionPlatform(value: String) = mPref.putString(
        withTgAccount("subscription_platform"),
        value,
    )

    /**
     * Keyed with withEnvironment instead of withTgAccount, so this flag is not split the way the
     * account-keyed values are; the lite flag below is keyed the same way.
     */
    override val isIntroDemoShown: Boolean
        get() = mPref.getBoolean(
            withEnvironment("intro_demo_shown"),
            false,
        )

    override fun setIntroDemoShown(value: Boolean) = mPref.putBoolean(
        withEnvironment("intro_demo_shown"),
        value,
    )

    override val lastShownMainGiftPremiumAdId: String
        get() = mPref.getString(
            withTgAccount("last_main_gift_premium_ad_id"),
            "",
        ).orEmpty()

    override fun setLastShownMainGiftPremiumAdId(value: String?) = mPref.putString(
        withTgAccount("last_main_gift_premium_ad_id"),
        value,
    )

    override val isPremiumLiteEnabled: Boolean
        get() = mPref.getBoolean(
            withEnvironment("ime_lite_enabled"),
            false,
        )

    override fun setPremiumLiteEnabled(value: Boolean) = mPref.putBoolean(
        withEnvironment("ime_lite_enabled"),
        value,
    )

    /**
     * Falls back to example_helpdesk when no username is stored for this key.
     */
    override val premiumSupportChatUsername: String
        get() = mPref.getString(
            withTgAccount("premium_support_chat_username"),
            "example_helpdesk",
        ).orEmpty()

    override fun setPremiumSupportChatUsername(value: String) = mPref.putString(
        withTgAccount("premium_support_chat_username"),
        value,
    )

    /**
     * The key is used without any wrapper, so a single string is shared by every account and
     * environment that uses this file.
     */
    override val botPurchaseRestrictedUserIds: String
        get() = mPref.getString("bot_purchase_restricted_user_ids", "").orEmpty()

    override fun setBotPurchaseRestrictedUserIds(value: String?) = mPref.putString("bot_purchase_restricted_user_ids", value)

    /**
     * Also stored under a bare key, so one device id is kept for the whole file.
     */
    override val referralPremiumDeviceId: String
        get() = mPref.getString("key_referral_premium_device_id", "").orEmpty()

    override fun setReferralPremiumDeviceId(value: String) = mPref.putString("key_referral_premium_device_id", value)
}
