package com.dalsaLix.ui.premium.gift

import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet

/**
 * The gift sheet: shows the plans that can be given.
 */
interface GiftForkPremiumView : BaseView {

    @AddToEndSingle
    fun onGiftTiersLoaded(tiers: List<GiftPremiumBottomSheet.GiftTier>)
}
