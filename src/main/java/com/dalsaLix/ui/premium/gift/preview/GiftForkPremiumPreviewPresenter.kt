package com.dalsaLix.ui.premium.gift.preview

import com.dalsaLix.ui.base.mvp.base.BasePresenter
import moxy.InjectViewState
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet

/**
 * Presenter of the preview of a fork-premium gift to [user]; the commit shows only how it is built
 * (presentationPresenterModule).
 */
@InjectViewState
class GiftForkPremiumPreviewPresenter(
    val user: TLRPC.User,
    val gifts: List<GiftPremiumBottomSheet.GiftTier>,
) : BasePresenter<GiftForkPremiumPreviewView>()
