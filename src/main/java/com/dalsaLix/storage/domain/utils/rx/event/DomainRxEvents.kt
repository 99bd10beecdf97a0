package com.dalsaLix.storage.domain.utils.rx.event

import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoTask

/** Events that the data layer and the screens exchange through RxEventBus. */
sealed class DomainRxEvents : RxEvent {
    /** The backend refused the session for good: the user must sign in again. */
    object ForceLogout : DomainRxEvents()

    sealed class ToDoEvent : DomainRxEvents()

    class ToDoFolderNeedUpdate(val folder: ToDoFolder, val task: ToDoTask?) : ToDoEvent()

    class ToDoFoldersNeedUIUpdate(
        val folderExclude: ToDoFolder? = null,
        val scrollToBegin: Boolean = false,
    ) : ToDoEvent()

    class ToDoTaskNeedUIUpdate(val folder: ToDoFolder, val task: ToDoTask) : ToDoEvent()

    class ToDoRemoveTask(val folder: ToDoFolder, val task: ToDoTask) : ToDoEvent()

    class ToDoReorderEnable(
        val folder: ToDoFolder? = null,
        val isEnabled: Boolean = true,
    ) : ToDoEvent()

    class ToDoFolderUpdateCustomOrder(val folder: ToDoFolder) : ToDoEvent()
}
