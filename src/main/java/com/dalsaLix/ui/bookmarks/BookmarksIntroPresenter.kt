/*
 * Runs the bookmarks intro screen, whose behaviour depends on isCreation. On first attach it marks
 * the intro as shown, and in creation mode it sets the archive checkbox from whether the archive
 * folder holds dialogs. shouldArchive carries that choice, later changed by onArchiveCheckChange,
 * into onCreateClick. Each step also reports an analytics event.
 */
package com.dalsaLix.ui.bookmarks

import com.dalsaLix.fork.enums.DialogsFolder
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.common.getMessage
import com.dalsaLix.utils.helper.BookmarksHelper
import moxy.InjectViewState

@InjectViewState
class BookmarksIntroPresenter(
    private val isCreation: Boolean,
    private val preferenceHelper: PreferenceHelper,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider
) : BasePresenter<BookmarksIntroView>() {

    /**
     * Holds the current archive choice and is read only by the creation branch of onCreateClick;
     * it stays false when isCreation is false.
     */
    private var shouldArchive = false

    override fun onFirstViewAttach() {
        preferenceHelper.isBookmarksIntroShown = true
        if (isCreation) {
            // archive by default when the archive folder already has dialogs
            val shouldArchive =
                !messagesController().dialogsByFolder[DialogsFolder.ARCHIVE.id].isNullOrEmpty()
            // The initial value is set without animation, while onArchiveCheckChange passes true
            // for user toggles.
            viewState.updateCheckbox(shouldArchive, false)
            this.shouldArchive = shouldArchive
            AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Intro.CreationOpened)
        } else {
            AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Intro.Opened)
        }
    }

    fun onCreateClick() {
        if (isCreation) {
            AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Intro.CreationStarted)
            // The loading state is shown from subscription until doFinally, on both success and
            // error, and results are observed on the UI scheduler before viewState is used. On
            // failure the error is logged and its message, resolved through resourceManager, is
            // shown as a bulletin, and onCompleted is not sent.
            BookmarksHelper.createBookmarksChat(shouldArchive)
                .observeOn(schedulersProvider.ui())
                .doOnSubscribe { viewState.updateButtonState(true) }
                .doFinally { viewState.updateButtonState(false) }
                .subscribe({
                    viewState.onCompleted()
                }, { throwable ->
                    throwable.timberErr()
                    viewState.showErrorBulletin(throwable.getMessage(resourceManager))
                }).autoDispose()
        } else {
            // Outside creation mode the button only closes the intro, without creating anything.
            viewState.onCompleted()
        }
    }

    fun onArchiveCheckChange(isChecked: Boolean) {
        AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Intro.CreationArchiveToggled(isChecked))
        viewState.updateCheckbox(isChecked, true)
        shouldArchive = isChecked
    }

    fun onManualDismiss() {
        AnalyticsManager.trackEvent(AnalyticsEvent.Bookmarks.Intro.Closed)
    }

}
