/*
 * Holds the settings screen's two lists and a snapshot of the saved order. These are filled first
 * from the constructor and then from the interactor's folder stream. Enabling, deleting and saving
 * the order share one chain: the operation's Result goes through reloadAfter, which re-reads the
 * folders on Success. The chain then moves to the UI scheduler behind a loading dialog, where an
 * Error becomes an error bulletin. reorder changes only the local list and reports whether it
 * differs from [savedOrder]. A save that does not fail, or any stream emission, makes the current
 * order the saved one.
 */
package com.dalsaLix.ui.todo.folder.settings

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.ToDoHelper
import com.dalsaLix.utils.helper.premium.ForkPremiumLimitsHolder
import io.reactivex.Observable
import moxy.InjectViewState

/**
 * Folder settings: adds recommended folders, deletes folders, and keeps a drag-reordered folder
 * order until it is saved (back then saves it instead of leaving).
 */
@InjectViewState
class ToDoFoldersSettingsPresenter(
    private val source: TodoFoldersOpenedSource,
    recommendedFolders: List<SmartFolder>,
    folders: List<ToDoFolder>,
    private val toDoInteractor: ToDoInteractor,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<ToDoFoldersSettingsView>() {

    val recommendedFolders: MutableList<SmartFolder> = recommendedFolders.toMutableList()
    val folders: MutableList<ToDoFolder> = folders.toMutableList()

    /**
     * Ids in the order last taken as stored; reorder compares the current ids with this list to
     * decide on exit confirmation.
     */
    private var savedOrder = folders.map { it.mapToId() }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoFoldersOpened(source))
        subscribeToFolders()
    }

    fun enableFolder(smartFolder: SmartFolder) {
        // The subscriber sees the reload's result, not the enable's. An enable Error is passed on
        // with its error, and a failed reload after a good enable also shows an error and keeps
        // the folder offered.
        toDoInteractor.enableSmartFolder(smartFolder)
            .flatMap { result -> reloadAfter(result) }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> recommendedFolders.remove(smartFolder)
                    is Result.Error -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
                viewState.updateList()
            }
            .autoDispose()
    }

    fun onCreateNewFolderClick() {
        // Example: with a limit of 5, a list of 4 folders opens the editor, while 5 folders gives
        // 5 >= 5 and shows the limit prompt.
        val limit = ForkPremiumLimitsHolder.toDoFolders.getActualValue() as Int
        if (folders.size >= limit) {
            viewState.showLimitForFolders()
        } else {
            viewState.openCreateFolder()
        }
    }

    fun deleteFolder(folder: ToDoFolder) {
        ToDoHelper.getRemoveFolderObservable(folder)
            .flatMap { result -> reloadAfter(result) }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribeWithErrorHandle(viewState) { result ->
                if (result is Result.Error) {
                    // This handler leaves [folders] alone; the list changes only when
                    // subscribeToFolders receives the stream's next emission.
                    viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                } else if (result is Result.Success) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderDeleted(TodoFolderDeletedSource.FOLDERS_CONTEXT_MENU))
                }
            }
            .autoDispose()
    }

    /**
     * Swaps the two folders in the shown order; the order is sent only by [saveFolderOrders].
     */
    fun reorder(from: ToDoFolder, to: ToDoFolder) {
        // The folder moves rather than swaps: it is taken out and reinserted at the other folder's
        // index. Example: [A,B,C,D] with reorder(A, C) gives indices 0 and 2; the removal leaves
        // [B,C,D], and the insertion at 2 gives [B,C,A,D].
        val fromIndex = folders.indexOf(from)
        val toIndex = folders.indexOf(to)
        // If either folder is missing (indexOf gives -1), nothing changes and the view is not
        // told.
        if (fromIndex < 0 || toIndex < 0) return
        folders.add(toIndex, folders.removeAt(fromIndex))
        viewState.updateExitConfirmationRequired(folders.map { it.mapToId() } != savedOrder)
    }

    fun saveFolderOrders() {
        val newOrder = folders.mapNotNull { it.mapToId() }
        toDoInteractor.reorderFolders(newOrder)
            .flatMap { result -> reloadAfter(result) }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribeWithErrorHandle(viewState) { result ->
                if (result is Result.Error) {
                    viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                } else {
                    // Any result other than Error counts as saved, so the next reorder compares
                    // against the order just sent.
                    savedOrder = newOrder
                    viewState.updateExitConfirmationRequired(false)
                }
            }
            .autoDispose()
    }

    /**
     * Chains an operation into a reload. Success re-reads the folders, and Error is re-emitted as
     * a folder-list Error with the same error. Any other Result completes without emitting, so the
     * subscriber is not called for it.
     */
    private fun reloadAfter(result: Result<*>): Observable<Result<List<ToDoFolder>>> = when (result) {
        is Result.Success -> toDoInteractor.getFolders()
        is Result.Error -> Observable.just(Result.error(result.error))
        else -> Observable.empty()
    }

    private fun subscribeToFolders() {
        toDoInteractor.subscribeOnFolders()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success) {
                    folders.clear()
                    folders.addAll(result.data)
                    // A stream emission is taken as the stored state, so an unsaved drag order is
                    // discarded and the confirmation is cleared.
                    savedOrder = folders.map { it.mapToId() }
                    viewState.updateExitConfirmationRequired(false)
                    viewState.updateList()
                }
            }
            .autoDispose()
    }
}
