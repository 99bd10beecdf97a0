/*
 * Shows one premium subscription tier as a selectable row: a period title, an optional trial note,
 * a discount badge, monthly and yearly prices, a checkbox and an info icon. Construction inflates
 * the binding, puts the checkbox into its container, applies theme colors and attaches the
 * inflated root. Callers then use either bindLoading, which hides the content behind a flicker
 * placeholder, or bind, which fills the texts from a tier and stores it for getTier. Both start by
 * picking the row height: a fixed 60dp, or wrap content when a real tier has trial days.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.setTextsColorKey
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.common.withMediumTypeface

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.GenericProvider
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkContentPremiumTierBinding
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CheckBox2
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.PremiumPreviewFragment

open class PremiumTierView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponent {

    private val resourceManager: ResourceManager by inject()

    /**
     * Inflated with no parent, so the root has null layoutParams until setupView adds it to this
     * view.
     */
    private val binding: ForkContentPremiumTierBinding =
        ForkContentPremiumTierBinding.inflate(LayoutInflater.from(context))

    private val checkBox by lazy {
        CheckBox2(context, 24).apply {
            setDrawBackgroundAsArc(10)
        }
    }

    private val matrix: Matrix = Matrix()

    /**
     * Runs after binding and checkBox are set up because they are declared above it; moving this
     * block above them would make setupView touch uninitialized properties.
     */
    init {
        setupView()
    }

    /**
     * Stays null until bind; bindLoading does not clear it, so getTier keeps returning the last
     * bound tier while the placeholder shows.
     */
    @JvmField
    protected var tier: PremiumPreviewFragment.SubscriptionTier? = null

    fun getTier(): PremiumPreviewFragment.SubscriptionTier? = tier

    /**
     * Points at the same view as binding.textDiscount; bind writes binding.textDiscount directly,
     * so only bindLoading goes through this field.
     */
    @JvmField
    protected var discountView: TextView = binding.textDiscount

    fun setChecked(checked: Boolean, animated: Boolean) =
        checkBox.setChecked(checked, animated)

    fun setCirclePaintProvider(provider: GenericProvider<Void, Paint>?) =
        checkBox.setCirclePaintProvider(provider)

    fun setOnInfoClickListener(action: Callback) {
        binding.imageInfo.run {
            // Keep the parent from intercepting touches that land on the info icon
            setOnTouchListener { _, event ->
                val bounds = Rect()
                // Inside the icon's bounds the parent may not intercept and false lets the click
                // through; outside, for example at x = 30 on a 24px icon, the parent may intercept
                // again and true consumes the event.
                this.getDrawingRect(bounds)
                val isContains = bounds.contains(event.x.toInt(), event.y.toInt())
                parent.requestDisallowInterceptTouchEvent(isContains)
                !isContains
            }

            safeThrottledClick {
                action.invoke()
            }
        }
    }

    /**
     * Uses invisible for the content so it keeps its layout space, and setGlobalGradientView
     * shares the shimmer gradient with loadingView.
     */
    fun bindLoading(loadingView: FlickerLoadingView, showDivider: Boolean) {
        setBlockHeight(false)
        binding.divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        binding.constraintContainer.invisible()
        discountView.gone()
        binding.textTrial.gone()

        binding.flickerContainer.apply {
            visible()
            setViewType(FlickerLoadingView.FORK_PREMIUM_TIER_TYPE)
            setGlobalGradientView(loadingView)
        }
    }

    fun bind(tier: PremiumPreviewFragment.SubscriptionTier, showDivider: Boolean) {
        this.tier = tier
        // A tier with 7 trial days that is not a placeholder wraps content to fit the trial line;
        // with 0 trial days the row is 60dp.
        setBlockHeight(!hasFixedHeight(tier))
        binding.divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        binding.constraintContainer.visible()
        binding.flickerContainer.gone()
        val trialDaysCount = tier.trialDaysCount
        binding.textTrial.run {
            visibility = if (trialDaysCount > 0) View.VISIBLE else View.GONE

            if (trialDaysCount > 0) {
                text = resourceManager.getString(
                    R.string.fork_premium_tier_trial,
                    LocaleController.formatPluralString("Days", trialDaysCount)
                )
            }
        }

        // Twelve months is shown as one year instead of twelve months.
        binding.textTitle.text = if (tier.months == 12) {
            LocaleController.formatPluralString("Years", 1)
        } else {
            LocaleController.formatPluralString("Months", tier.months)
        }

        val hasDiscount = tier.discount > 0

        binding.textDiscount.run {
            visibility = if (hasDiscount) View.VISIBLE else View.GONE
            if (hasDiscount) {
                text = LocaleController.formatString(
                    R.string.GiftPremiumOptionDiscount, tier.discount
                )
            }
        }

        // With a discount and months = 1 this shows the price per month; with months = 12 it shows
        // the yearly price. Without a discount it is hidden, though its text is still set.
        binding.textPriceYearlyDiscounted.run {
            visibility = if (hasDiscount) View.VISIBLE else View.GONE
            text = if (hasDiscount && tier.months < 12) {
                tier.formattedPrice + "/" +
                        LocaleController.formatPluralString("Months", tier.months)
            } else {
                LocaleController.formatString(
                    R.string.PricePerYear, tier.formattedPricePerYear
                )
            }
        }

        // Holds the regular price that the discounted line replaces, matching the period chosen
        // for the discounted line.
        binding.textPriceYearly.run {
            visibility = if (hasDiscount) View.VISIBLE else View.GONE
            text = if (hasDiscount && tier.months < 12) {
                tier.formattedRegularPrice
            } else {
                tier.formattedPricePerYearRegular
            }
        }

        binding.textPriceMonthly.text = LocaleController.formatString(
            R.string.PricePerMonthMe, tier.formattedPricePerMonth
        )

        binding.imageInfo.gone()

        // Reuses the yearly price view for the current-plan label and shows it even when there is
        // no discount.
        if (tier.subscriptionOption.current) {
            binding.textPriceYearly.visible()
            binding.textPriceYearly.text = telegramString(R.string.YourCurrentPlan)
        }

        // Needed because the height and visibility changes above can change the row's measured
        // size.
        requestLayout()
    }

    private fun setBlockHeight(wrapContent: Boolean) {
        val height = if (wrapContent) ViewGroup.LayoutParams.WRAP_CONTENT else fixedHeight
        updateLayoutHeight(binding.constraintContainer, height)
        updateLayoutHeight(binding.root, height)
    }

    private fun updateLayoutHeight(view: View, height: Int) {
        view.layoutParams?.let {
            // Reassigning layoutParams is what makes the view lay out again, since mutating height
            // alone does not. Skipping equal heights avoids extra layout passes on rebinding.
            if (it.height != height) {
                it.height = height
                view.layoutParams = it
            }
        }
    }

    /**
     * Reads theme colors at call time, so calling it again applies the current theme.
     */
    fun setupColors() = binding.run {
        textTitle.run {
            setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
            withMediumTypeface()
        }

        textDiscount.run {
            setTextColor(Color.WHITE)
            withMediumTypeface()
        }

        setTextsColorKey(
            Theme.key_windowBackgroundWhiteGrayText,
            textPriceYearly,
            textPriceYearlyDiscounted,
            textPriceMonthly,
            textTrial
        )

        textPriceYearly.apply {
            // Crosses out the regular price, so it reads as the price before the discount.
            paint.setStrikeThruText(true)
        }

        imageInfo.run {
            setImageColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueIcon))
            setCircleRippleBackground()
        }
    }

    /**
     * The checkbox goes into its container before the root is added to this view, which gives the
     * root its layout params.
     */
    private fun setupView() = binding.let {
        it.frameCheckboxContainer.addView(checkBox)
        setupColors()
        addView(it.root)
    }

    companion object {
        /**
         * True for placeholders and for tiers without trial days, for example a trialDaysCount of
         * 0.
         */
        @JvmStatic
        fun hasFixedHeight(tier: PremiumPreviewFragment.SubscriptionTier): Boolean =
            tier.isLoadingPlaceholder || tier.trialDaysCount <= 0

        /**
         * Converted on each access, so the pixel value follows the current display density.
         */
        @JvmStatic
        val fixedHeight: Int get() = 60.dpToPx()
    }
}
