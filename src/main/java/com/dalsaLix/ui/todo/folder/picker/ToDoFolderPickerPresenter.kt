/*
 * Keeps a live copy of the folder list for the picker sheet and turns taps into view commands. On
 * the first attach it subscribes to the interactor's folder stream, and each Success refills
 * [folders] on the UI scheduler and asks the view to redraw. Deleting takes two calls:
 * onDeleteFolderClick only asks the view to confirm, and deleteFolder does the removal behind a
 * loading dialog.
 */
package com.dalsaLix.ui.todo.folder.picker

import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.ToDoHelper
import moxy.InjectViewState

/**
 * Lists the user's folders, hands on the one picked and deletes one after confirmation.
 */
@InjectViewState
class ToDoFolderPickerPresenter(
    private val schedulersProvider: SchedulersProvider,
    private val toDoInteractor: ToDoInteractor,
    private val resourceManager: ResourceManager,
) : BasePresenter<ToDoFolderPickerView>() {

    /**
     * The list the picker shows; it is changed in place, and only in callbacks that run after
     * observeOn(ui).
     */
    val folders: MutableList<ToDoFolder> = ArrayList()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        toDoInteractor.subscribeOnFolders()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle { result ->
                if (result is Result.Success) {
                    // A Success replaces the whole list; any other Result leaves the previous
                    // folders on screen.
                    folders.clear()
                    folders.addAll(result.data)
                    viewState.updateList()
                }
            }
            .autoDispose()
    }

    fun chooseFolder(folder: ToDoFolder) {
        viewState.chooseFolder(folder)
    }

    fun onDeleteFolderClick(folder: ToDoFolder) {
        viewState.showConfirmationDeleteFolder(folder)
    }

    fun deleteFolder(folder: ToDoFolder) {
        ToDoHelper.getRemoveFolderObservable(folder)
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        // Removed by equality without waiting for the stream; an Error keeps the
                        // folder and shows the message instead.
                        folders.remove(folder)
                        viewState.updateList()
                    }
                    is Result.Error -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }
}
