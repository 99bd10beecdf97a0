package com.dalsaLix.ui.premium.gift.chat

import com.dalsaLix.ui.base.mvp.base.BaseView

/**
 * The chat's fork-premium gift entry that GiftForkPremiumChatPresenter drives.
 */
interface GiftForkPremiumChatView : BaseView
