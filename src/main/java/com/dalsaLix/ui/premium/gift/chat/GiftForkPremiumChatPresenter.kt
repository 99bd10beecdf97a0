package com.dalsaLix.ui.premium.gift.chat

import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import moxy.InjectViewState

/**
 * Presenter of the chat's fork-premium gift entry; the commit shows only how it is built
 * (presentationPresenterModule).
 */
@InjectViewState
class GiftForkPremiumChatPresenter(
    private val premiumInteractor: PremiumInteractor,
    private val remoteConfigInteractor: RemoteConfigInteractor,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<GiftForkPremiumChatView>()
