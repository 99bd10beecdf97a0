package com.dalsaLix.feature.profile

import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import moxy.InjectViewState

/**
 * Presenter of the profile screen's fork part for [profileData]; the commit shows only how it is
 * built (presentationPresenterModule).
 */
@InjectViewState
class ProfilePresenter(
    val profileData: ProfileData,
    private val groupMembershipUseCase: GroupMembershipUseCase,
    private val premiumInteractor: PremiumInteractor,
    private val profileUseCase: ProfileUseCase,
    private val telegramGateway: TelegramGateway,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<ProfileView>()
