/*
 * Models the banners shown above the dialog list as a sealed set of variants, each giving a title,
 * a description, optional buttons, a close-button flag and a click mode. Each variant passes a
 * private Priority constant to the constructor, and that constant's ordinal becomes the public
 * integer priority, so the enum's declaration order sets the ranking. Texts are built in getters
 * on every read rather than stored. The daily check-in variant also reads premium and check-in
 * status on each read. The ad and invite variants override equality so that instances with the
 * same ad key or the same step compare equal.
 */
package com.dalsaLix.model.dialogs

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementBannerActionButtonType
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

/**
 * The private constructor lets only the variants nested here extend the class, and showCloseButton
 * stays false for variants that omit it.
 */
sealed class DialogsBanner private constructor(
    priority: Priority,
    val showCloseButton: Boolean = false,
) {
    /**
     * Ordinal of the constant passed in: CONNECTION_HINT gives 0 and LINKS_VERIFICATION gives 8.
     */
    val priority: Int = priority.ordinal

    /**
     * Declaration order is the only source of the priority numbers, so inserting or moving an
     * entry shifts the value of every later variant.
     */
    private enum class Priority {
        CONNECTION_HINT,

        APP_REVIEW,

        ADS,

        REMOTE,

        STABLE_CONNECTION_SHARE,

        APP_SHARE,

        DAILY_CHECK_IN,

        PREMIUM_GIFT,

        LINKS_VERIFICATION,
    }

    /**
     * Holds only the two button labels; no click handling is attached here.
     */
    class BannerButtons(val secondary: CharSequence, val primary: CharSequence)

    abstract val title: CharSequence
    abstract val description: CharSequence
    /**
     * Only DailyCheckIn overrides this default.
     */
    open val clickMode: BannerClickMode
        get() = BannerClickMode.HIDE_BEFORE_ACTION

    /**
     * Null for variants without buttons; ConnectionHint and StableConnectionShare supply a pair.
     */
    open val buttons: BannerButtons? = null

    /**
     * False unless overridden; only DailyCheckIn overrides it.
     */
    open val showsRightProgressWhenLoading: Boolean = false

    /**
     * Has no close button and offers a not-now/turn-on pair of buttons instead.
     */
    object ConnectionHint : DialogsBanner(Priority.CONNECTION_HINT) {
        override val title: CharSequence
            get() = forkString(R.string.stable_connection_hint_title)
        override val description: CharSequence
            get() = forkString(R.string.stable_connection_hint_text)
        /**
         * A new BannerButtons is built on each read.
         */
        override val buttons: BannerButtons
            get() = BannerButtons(
                secondary = forkString(R.string.stable_connection_hint_not_now),
                primary = forkString(R.string.stable_connection_hint_turn_on),
            )
    }

    /** In-app rating request. */
    object AppReview : DialogsBanner(Priority.APP_REVIEW, showCloseButton = true) {
        override val title: CharSequence
            get() = forkString(R.string.app_rating_banner_title)
        override val description: CharSequence
            get() = forkString(R.string.app_rating_banner_description)
    }

    /** Ad banner; shows a close button when the ad's action button is CLOSE. */
    class Ads(
        val advertisement: AdvertisementData,
        val validUntilMs: Long,
        val expiresAtMs: Long = 0L,
    ) : DialogsBanner(
        priority = Priority.ADS,
        showCloseButton = advertisement.banner?.actionButton == AdvertisementBannerActionButtonType.CLOSE
    ) {
        /**
         * Rebuilt on each read, so the label colour is taken from the theme at the moment of
         * reading.
         */
        override val title: CharSequence
            get() = buildAdsTitle(sponsoredLabel, advertisement.title)
        override val description: CharSequence
            get() = advertisement.description

        val clickUrl: String
            get() = advertisement.clickUrl

        val clickAction: AdvertisementClickActionData?
            get() = advertisement.clickAction

        val viewKey: String
            get() = advertisement.viewKey

        /**
         * 0 when the ad carries no banner data.
         */
        val ttlSeconds: Long
            get() = advertisement.banner?.ttlSeconds ?: 0L

        // Equality is keyed on the ad identity (viewKey), not on validUntilMs/expiresAtMs.
        override fun equals(other: Any?): Boolean = other is Ads && viewKey == other.viewKey
        /**
         * Matches equals: two Ads with the same viewKey but different validUntilMs collapse into
         * one entry in a set or map.
         */
        override fun hashCode(): Int = viewKey.hashCode()

        // Sponsored label, falling back to the age label and then to the own-ads label.
        // It is drawn inline ahead of the title - see buildAdsTitle.
        val sponsoredLabel: String
            get() = advertisement.sponsored?.takeIf { it.isNotBlank() }
                ?: advertisement.ageLabel?.takeIf { it.isNotBlank() }
                ?: forkString(R.string.fork_own_ads_label)

        /**
         * Returns the bare title when the label is null or blank; otherwise it returns the label,
         * a space, then the title. For example, label "Ad" and title "News" give "Ad News" with
         * only the first two characters coloured.
         */
        private fun buildAdsTitle(sponsoredLabel: String?, title: String): CharSequence {
            if (sponsoredLabel.isNullOrBlank()) return title
            return SpannableStringBuilder(sponsoredLabel).apply {
                // The span is set while the builder holds only the label, so 0..length covers just
                // the label, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended space and title out
                // of the colour.
                setSpan(
                    ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText)),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                append(' ')
                append(title)
            }
        }
    }

    /** Invite banner with three steps; any step past the second uses the third step's texts. */
    class StableConnectionShare(private val step: Int) : DialogsBanner(
        priority = Priority.STABLE_CONNECTION_SHARE,
        showCloseButton = true,
    ) {
        /**
         * Step 0 maps to the first texts and step 1 to the second; every other value, negative
         * ones included, falls to the third.
         */
        override val title: CharSequence
            get() = forkString(
                when (step) {
                    0 -> R.string.stable_connection_invite_step1_title
                    1 -> R.string.stable_connection_invite_step2_title
                    else -> R.string.stable_connection_invite_step3_title
                }
            )
        /**
         * Uses the same step mapping as the title, so the title and description always come from
         * the same step.
         */
        override val description: CharSequence
            get() = forkString(
                when (step) {
                    0 -> R.string.stable_connection_invite_step1_text
                    1 -> R.string.stable_connection_invite_step2_text
                    else -> R.string.stable_connection_invite_step3_text
                }
            )
        override val buttons: BannerButtons
            get() = BannerButtons(
                secondary = forkString(R.string.stable_connection_invite_later),
                primary = forkString(R.string.stable_connection_invite_friends),
            )

        /**
         * One-based and unclamped: step 0 gives 1, but step 5 gives 6 even though its texts are
         * the third step's.
         */
        val stepNumber: Int get() = step + 1

        // Equality is keyed on the step.
        override fun equals(other: Any?): Boolean = other is StableConnectionShare && step == other.step
        /**
         * The hash is the step value itself, consistent with equals.
         */
        override fun hashCode(): Int = step
    }

    /**
     * adId is not used by any text here, and equality stays identity-based, so two instances with
     * the same adId are not equal.
     */
    class PremiumGift(val adId: String) : DialogsBanner(
        priority = Priority.PREMIUM_GIFT,
        showCloseButton = true,
    ) {
        override val title: CharSequence
            get() = forkString(R.string.fork_premium_gift_ad_title)
        override val description: CharSequence
            get() = forkString(R.string.fork_premium_gift_ad_description)
    }

    /**
     * Fixed texts, with a close button and no buttons.
     */
    object AppShare : DialogsBanner(Priority.APP_SHARE, showCloseButton = true) {
        override val title: CharSequence
            get() = forkString(R.string.dialogs_banner_app_share_title)
        override val description: CharSequence
            get() = forkString(R.string.dialogs_banner_app_share_description)
    }

    /** Daily check-in CTA. */
    object DailyCheckIn : DialogsBanner(Priority.DAILY_CHECK_IN, showCloseButton = true) {
        /**
         * Evaluated on every read, so the mode can change between reads as the helper's state
         * changes.
         */
        override val clickMode: BannerClickMode
            get() = if (DailyCheckInHelper.shouldUseDirectAdBannerFlow()) {
                BannerClickMode.KEEP_VISIBLE_ON_ACTION
            } else {
                BannerClickMode.HIDE_BEFORE_ACTION
            }

        /**
         * Uses the same condition as clickMode, so when the banner stays visible on action it also
         * reports a right-side progress indicator.
         */
        override val showsRightProgressWhenLoading: Boolean
            get() = DailyCheckInHelper.shouldUseDirectAdBannerFlow()

        override val title: CharSequence
            get() {
                // The checks below are ordered: started-today wins over everything, then the
                // direct flow, then premium and broken streak. For example, a premium user with 2
                // ads watched today and today not completed gets the remember-premium title
                // whatever the streak says.
                val isPremium = ForkPremiumHelper.isPremium()
                val status = DailyCheckInHelper.currentStatus
                // With no status, the defaults are: streak not broken, day 1 of 7, and not started
                // today.
                val isStreakBroken = status?.dailyCheckInStatus?.isStreakBroken ?: false
                val currentDay = status?.dailyCheckInStatus?.currentDay ?: 1
                val maxDay = status?.dailyCheckInStatus?.maxDay ?: 7
                // Receives the status read above instead of re-reading it.
                val useDirectAdFlow = DailyCheckInHelper.shouldUseDirectAdBannerFlow(status)
                // Requires isTodayCompleted to be exactly false, so a null status or a null flag
                // counts as not started.
                val hasStartedToday = (status?.dailyCheckInStatus?.adsTodayWatched ?: 0) > 0 &&
                        status?.dailyCheckInStatus?.isTodayCompleted == false

                val resId = when {
                    hasStartedToday && isPremium -> R.string.dialogs_banner_daily_checkin_remember_premium_title
                    hasStartedToday -> R.string.dialogs_banner_daily_checkin_remember_title
                    useDirectAdFlow && isPremium && isStreakBroken -> R.string.dialogs_banner_daily_checkin_direct_streak_broken_premium_title
                    useDirectAdFlow && isPremium -> R.string.dialogs_banner_daily_checkin_direct_premium_title
                    useDirectAdFlow && isStreakBroken -> R.string.dialogs_banner_daily_checkin_direct_streak_broken_title
                    useDirectAdFlow -> R.string.dialogs_banner_daily_checkin_direct_title
                    isPremium && isStreakBroken -> R.string.dialogs_banner_daily_checkin_streak_broken_premium_title
                    isPremium -> R.string.dialogs_banner_daily_checkin_premium_title
                    isStreakBroken -> R.string.dialogs_banner_daily_checkin_streak_broken_title
                    else -> R.string.dialogs_banner_daily_checkin_title
                }
                // The format gets currentDay, then maxDay; with no status that is 1 and 7.
                return LocaleController.formatStringInternal(resId, currentDay, maxDay)
            }

        override val description: CharSequence
            get() {
                // Reads the same state as the title, but separately, so a change between the two
                // reads can pair texts from different branches.
                val isPremium = ForkPremiumHelper.isPremium()
                val status = DailyCheckInHelper.currentStatus
                val isStreakBroken = status?.dailyCheckInStatus?.isStreakBroken ?: false
                val maxDay = status?.dailyCheckInStatus?.maxDay ?: 7
                val useDirectAdFlow = DailyCheckInHelper.shouldUseDirectAdBannerFlow(status)
                val hasStartedToday = (status?.dailyCheckInStatus?.adsTodayWatched ?: 0) > 0 &&
                        status?.dailyCheckInStatus?.isTodayCompleted == false

                val resId = when {
                    hasStartedToday && isPremium -> R.string.dialogs_banner_daily_checkin_remember_premium_description
                    hasStartedToday -> R.string.dialogs_banner_daily_checkin_remember_description
                    useDirectAdFlow && isPremium && isStreakBroken -> R.string.dialogs_banner_daily_checkin_direct_streak_broken_premium_description
                    useDirectAdFlow && isPremium -> R.string.dialogs_banner_daily_checkin_direct_premium_description
                    useDirectAdFlow && isStreakBroken -> R.string.dialogs_banner_daily_checkin_direct_streak_broken_description
                    useDirectAdFlow -> R.string.dialogs_banner_daily_checkin_direct_description
                    isPremium && isStreakBroken -> R.string.dialogs_banner_daily_checkin_streak_broken_premium_description
                    isPremium -> R.string.dialogs_banner_daily_checkin_premium_description
                    isStreakBroken -> R.string.dialogs_banner_daily_checkin_streak_broken_description
                    else -> R.string.dialogs_banner_daily_checkin_description
                }
                // Only maxDay is passed here; the description text gets no current day.
                return LocaleController.formatStringInternal(resId, maxDay)
            }
    }

    /**
     * Highest ordinal, with no close button and no buttons.
     */
    object LinksVerification : DialogsBanner(Priority.LINKS_VERIFICATION) {
        override val title: CharSequence
            get() = forkString(R.string.dialogs_banner_links_verification_title)

        override val description: CharSequence
            get() = forkString(R.string.dialogs_banner_links_verification_description)
    }
}
