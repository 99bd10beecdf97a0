package com.dalsaLix.ui.premium.gift.preview

import com.dalsaLix.ui.base.mvp.base.BaseView

/**
 * The preview of a fork-premium gift that GiftForkPremiumPreviewPresenter drives.
 */
interface GiftForkPremiumPreviewView : BaseView
