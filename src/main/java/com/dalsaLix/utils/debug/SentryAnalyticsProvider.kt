/*
 * Sends analytics to Sentry through SentryHelper. A user change either sets a tagged Sentry user
 * or clears it, and each tracked event becomes a breadcrumb. Premium tier and Telegram details
 * come from Koin-injected dependencies and are read when the user changes, so the tags show the
 * state at that moment.
 */
package com.dalsaLix.utils.debug

import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SentryAnalyticsProvider : AnalyticsProvider, KoinComponent {

    private val premiumPreferenceHelper: ForkPremiumPreferenceHelper by inject()
    private val telegramGateway: TelegramGateway by inject()


    override fun onUserChanged(userId: Long) {
        // A zero id counts as no user, so the Sentry user is cleared and no tags are sent.
        if (userId != 0L) {
            // The account count is read twice, once for each of two tags; for example, a count of
            // 2 gives "true" and "2".
            SentryHelper.setUser(
                userId = userId,
                mapOf(
                    "is_ime_premium" to getPremiumTireValue(),
                    "is_telegram_premium" to telegramGateway.isTelegramPremium().toString(),
                    "language_preference" to telegramGateway.getCurrentLanguage(),
                    "is_multi_account_user" to (telegramGateway.getActivatedAccountsCount() > 1).toString(),
                    "accounts_count" to telegramGateway.getActivatedAccountsCount().toString(),
                    "theme_preference" to if (telegramGateway.isDarkThemeEnabled()) "dark" else "light"
                )
            )
        } else SentryHelper.clearUser()
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Only the event name reaches Sentry.
        SentryHelper.addBreadcrumb(event.name)
    }


    private fun getPremiumTireValue(): String {
        // The when has no else branch, so each tier value needs its own tag string.
        return when (premiumPreferenceHelper.premiumTier) {
            PremiumStatusTier.NONE -> "free"
            PremiumStatusTier.PREMIUM -> "premium"
            PremiumStatusTier.LITE -> "lite"
        }
    }

}
