/*
 * Maps where a Premium or Stars purchase started into a ShopSource. premium checks a source string
 * and a feature flag in a fixed order, starsNeeded groups integer reason codes, and premiumGift
 * inspects the visible fragment. Each method falls back to a default category when nothing
 * matches.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.safestars.ShopSource
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import org.telegram.ui.DialogsActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.PremiumPreviewFragment
import org.telegram.ui.ProfileActivity

/**
 * Resolves call-site context (a source string, a reason code or the current fragment)
 * into a [ShopSource].
 */
object ShopSourceResolver {

    private val LIMIT_SOURCES = setOf("caption_limit", "summarize_limit")
    private val SCREEN_SOURCES = setOf("settings", "gift", "my_profile_gift")
    private val FEATURE_SOURCES = setOf(
        "noncontacts", "lastseen", "readtime", "similar_channels",
        "upload_speed", "download_speed", "effect", "avatar",
        "search", "schedule_repeat", "create_bot", "select_sender",
        "invite_privacy", "contact", "sms"
    )

    /**
     * Order decides overlaps: "profile" yields PREMIUM_BADGE even when isFeature is true,
     * "settings" with isFeature true yields PREMIUM_FEATURE, and a null source with isFeature
     * false ends at PREMIUM_SCREEN.
     */
    @JvmStatic
    fun premium(source: String?, isFeature: Boolean): ShopSource = when {
        source == "dialogs_hint" -> ShopSource.PREMIUM_BANNER
        // Suffixed variants such as "double_limits__x" also count as limit sources.
        source == "double_limits" || source?.startsWith("double_limits__") == true -> ShopSource.PREMIUM_LIMIT
        source in LIMIT_SOURCES -> ShopSource.PREMIUM_LIMIT
        source == "profile" -> ShopSource.PREMIUM_BADGE
        source == "link" -> ShopSource.PREMIUM_LINK
        isFeature -> ShopSource.PREMIUM_FEATURE
        source != null && (source in SCREEN_SOURCES) -> ShopSource.PREMIUM_SCREEN
        // Besides the listed names, any string that serverStringToFeatureType maps to something
        // other than -1 counts as a feature.
        source != null && (source in FEATURE_SOURCES
            || PremiumPreviewFragment.serverStringToFeatureType(source) != -1)
                -> ShopSource.PREMIUM_FEATURE
        else -> ShopSource.PREMIUM_SCREEN
    }

    /** Maps a stars-needed reason code to its shop source. */
    @JvmStatic
    fun starsNeeded(reason: Int): ShopSource = when (reason) {
        // Codes not listed here, including negatives, map to STARS_NEEDED_OTHER.
        0, 4, 9 -> ShopSource.STARS_NEEDED_PAYMENT
        1, 2, 3, 7, 8 -> ShopSource.STARS_NEEDED_SUBSCRIPTION
        5, 17 -> ShopSource.STARS_NEEDED_REACTION
        6, 10, 11, 12, 14, 16 -> ShopSource.STARS_NEEDED_GIFT
        13 -> ShopSource.STARS_NEEDED_MESSAGE
        else -> ShopSource.STARS_NEEDED_OTHER
    }

    @JvmStatic
    fun premiumGift(fragment: BaseFragment?, giftUserDialogId: Long): ShopSource {
        // For MainTabsActivity the visible tab is used, falling back to the tabs fragment itself
        // when there is none.
        val topFragment = (fragment as? MainTabsActivity)?.currentVisibleFragment ?: fragment
        return when (topFragment) {
            is ChatActivity -> ShopSource.PREMIUM_GIFT_CHAT
            is ProfileActivity -> {
                // Only the gift recipient's own profile counts as PREMIUM_GIFT_PROFILE.
                if (topFragment.dialogId == giftUserDialogId) ShopSource.PREMIUM_GIFT_PROFILE
                else ShopSource.PREMIUM_GIFT_OTHER
            }
            is DialogsActivity -> ShopSource.PREMIUM_GIFT_BANNER
            else -> ShopSource.PREMIUM_GIFT_OTHER
        }
    }
}
