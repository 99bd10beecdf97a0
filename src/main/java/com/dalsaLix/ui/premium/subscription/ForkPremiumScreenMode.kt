/*
 * Bundles what a premium screen needs to render one tab. It combines display inputs fixed at
 * construction with two texts that start empty and can be set afterwards.
 */
package com.dalsaLix.ui.premium.subscription

import android.text.SpannableString
import androidx.annotation.StringRes
import java.util.ArrayList
import org.telegram.ui.Components.Premium.PremiumGradient
import org.telegram.ui.PremiumPreviewFragment

class ForkPremiumScreenMode(
    val tab: ForkPremiumTab,
    @StringRes val titleResId: Int,
    val transitionProgress: Float,
    val features: ArrayList<PremiumPreviewFragment.PremiumFeatureData>,
    val tiers: ArrayList<PremiumPreviewFragment.SubscriptionTier>,
    val tierGradientTools: PremiumGradient.PremiumGradientTools
) {
    /**
     * Both texts start empty because the constructor takes neither; callers assign them after
     * building the mode.
     */
    var subtitleText: String = ""
    var statusText: SpannableString = SpannableString("")
}
