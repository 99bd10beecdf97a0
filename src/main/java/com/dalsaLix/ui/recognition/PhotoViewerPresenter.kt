package com.dalsaLix.ui.recognition

import com.dalsaLix.storage.domain.interactor.google.RecognitionInteractor
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import moxy.InjectViewState

/**
 * Presenter of the photo viewer's recognition; the commit shows only how it is built
 * (presentationPresenterModule).
 */
@InjectViewState
class PhotoViewerPresenter(
    private val recognitionInteractor: RecognitionInteractor,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<PhotoViewerView>()
