/*
 * Sends user identity, user properties and events to Firebase Analytics, with collaborators pulled
 * lazily from Koin on first use. When a nonzero user id arrives, onUserChanged sets the id, then
 * builds a fixed set of profile properties from premium state, Telegram account data, stored ad
 * revenue and consent, and stored preferences, and pushes each one to Firebase. A zero id clears
 * the Firebase user id instead. setUserProperty and trackEvent forward single values directly, and
 * debug logging throughout depends on StorageGateway.isLogsEnabled.
 */
package com.dalsaLix.storage.data.manager.analytics.providers

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.data.utils.extentions.toBundle
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.analytics.AdRevenueWindow
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.UserPropertyValues
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AnalyticsPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class FirebaseAnalyticsProvider : AnalyticsProvider, KoinComponent {

    private val analytics: FirebaseAnalytics by inject()
    private val premiumPreferenceHelper: ForkPremiumPreferenceHelper by inject()
    private val appPreference: PreferenceHelper by inject()
    private val adsPreference: AdsPreferenceHelper by inject()
    private val analyticsPreference: AnalyticsPreferenceHelper by inject()
    private val telegramGateway: TelegramGateway by inject()

    private val taggedTimber = TaggedTimber("FirebaseAnalyticsProvider")

    /**
     * Treats 0 as signed out; any other id, including a negative one, counts as a signed-in user.
     */
    override fun onUserChanged(userId: Long) {
        if (userId != 0L) {
            analytics.setUserId(userId.toString())
            // Falls back to empty windows when rolling the stored ad revenue fails
            val (revenueDaily, impressionsDaily) = runCatching {
                // The result is destructured into daily revenue and daily impression lists, each
                // summed below into a 7-day bucket.
                AdRevenueWindow.roll(adsPreference, now())
            }.onFailure { e ->
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e(e, "${taggedTimber.tagPrefix} ad revenue window roll failed")
                }
            }
                .getOrElse { emptyList<Long>() to emptyList<Long>() }
            // Read once so that the premium and ad-consent properties are built from the same
            // tier.
            val premiumTier = premiumPreferenceHelper.premiumTier
            // mapOf keeps insertion order, so properties are set in the order listed here. Values
            // may be null; for example, an empty stored account age bucket becomes null through
            // ifEmpty. With two activated accounts, is_multi_account_user becomes "true" and
            // accounts_count becomes "2".
            mapOf(
                KEY_IS_PREMIUM to UserPropertyValues.premiumTier(premiumTier),
                KEY_IS_TELEGRAM_PREMIUM to telegramGateway.isTelegramPremium().toString(),
                KEY_LANGUAGE_PREFERENCE to telegramGateway.getCurrentLanguage(),
                KEY_IS_MULTI_ACCOUNT_USER to (telegramGateway.getActivatedAccountsCount() > 1).toString(),
                KEY_ACCOUNTS_COUNT to telegramGateway.getActivatedAccountsCount().toString(),
                KEY_THEME_PREFERENCE to if (telegramGateway.isDarkThemeEnabled()) VALUE_THEME_DARK else VALUE_THEME_LIGHT,
                KEY_AD_REVENUE_BUCKET_7D to AdsAnalyticsBuckets.revenueBucket(AdRevenueWindow.sum(revenueDaily)),
                KEY_AD_IMPRESSIONS_BUCKET_7D to AdsAnalyticsBuckets.impressionsBucket(AdRevenueWindow.sum(impressionsDaily)),
                KEY_PHONE_COUNTRY to telegramGateway.getCurrentAccountPhoneCountry(),
                KEY_TG_ACCOUNT_AGE_BUCKET to analyticsPreference.telegramAccountAgeBucket?.ifEmpty { null },
                KEY_AD_CONSENT to UserPropertyValues.adConsent(premiumTier, adsPreference.adConsentDecision),
                KEY_REFERRAL_CODE to UserPropertyValues.referralCode(
                    appPreference.getReferralCode(userId = userId)
                )
            ).forEach { (key, value) ->
                analytics.setUserProperty(key, value)
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} set user property | key = $key, value = $value")
                }
            }
        } else {
            // Only the user id is cleared here; properties set by an earlier call are left as they
            // are.
            analytics.setUserId(null)
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} set user null")
            }
        }
    }

    override fun setUserProperty(
        key: String,
        value: String
    ) {
        // Sets one property exactly as given, outside the batch that onUserChanged builds.
        analytics.setUserProperty(key, value)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} set user property | key = $key, value = $value")
        }
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Event properties are converted to a Bundle with toBundle and logged under the event
        // name; unlike the other methods, this one writes no debug line.
        analytics.logEvent(event.name, event.properties.toBundle())
    }

    private companion object {
        /**
         * These are the property names as sent to Firebase; changing one starts a new property
         * there rather than renaming the existing one.
         */
        private const val KEY_IS_PREMIUM = "is_ime_premium"
        private const val KEY_IS_TELEGRAM_PREMIUM = "is_telegram_premium"
        private const val KEY_LANGUAGE_PREFERENCE = "language_preference"
        private const val KEY_IS_MULTI_ACCOUNT_USER = "is_multi_account_user"
        private const val KEY_ACCOUNTS_COUNT = "accounts_count"
        private const val KEY_THEME_PREFERENCE = "theme_preference"
        /**
         * The theme value is picked from telegramGateway.isDarkThemeEnabled.
         */
        private const val VALUE_THEME_DARK = "dark"
        private const val VALUE_THEME_LIGHT = "light"
        private const val KEY_AD_REVENUE_BUCKET_7D = "ad_revenue_bucket_7d"
        private const val KEY_AD_IMPRESSIONS_BUCKET_7D = "ad_impressions_bucket_7d"
        private const val KEY_PHONE_COUNTRY = "phone_country"
        private const val KEY_TG_ACCOUNT_AGE_BUCKET = "tg_account_age_bucket"
        private const val KEY_AD_CONSENT = "ad_consent"
        private const val KEY_REFERRAL_CODE = "referral_code"
    }
}
