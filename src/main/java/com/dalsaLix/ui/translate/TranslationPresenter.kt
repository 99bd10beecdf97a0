package com.dalsaLix.ui.translate

import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import moxy.InjectViewState

/**
 * Presenter of a translation ([args]); the commit shows only how it is built
 * (presentationPresenterModule), so it holds what it is given.
 */
@InjectViewState
class TranslationPresenter(
    val args: TranslationArgs,
    private val schedulersProvider: SchedulersProvider,
    private val resourceManager: ResourceManager,
    private val telegramGateway: TelegramGateway,
    private val interactor: TranslationInteractor,
) : BasePresenter<TranslationView>()
