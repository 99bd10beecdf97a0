/*
 * Marks a to-do task as completed when a broadcast asks for it, away from the app's screens.
 * onReceive logs the intent, initializes the application, and for the complete-task action with a
 * task_id extra calls goAsync and passes the PendingResult on. markTaskAsCompleted runs checkTasks
 * for that single id and observes on the UI scheduler. It shows a toast on Result.Success, logs on
 * Result.Error, and finishes the PendingResult in those two cases and on a stream error.
 */
package com.dalsaLix.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.helper.ToDoHelper
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R

class ToDoTaskActionReceiver : BroadcastReceiver(), KoinComponent {

    companion object

    private val toDoInteractor: ToDoInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val toDoLogger = ToDoHelper.toDoLogger
        if (StorageGateway.isLogsEnabled) {
            toDoLogger.timber.d("${toDoLogger.tagPrefix} ToDoTaskActionReceiver onReceive() | intent.action: ${intent.action}, deepLink: ${intent.getStringExtra("deep_link")}, taskId: ${intent.getStringExtra("task_id")}")
        }

        ApplicationLoader.postInitApplication()

        when (intent.action) {
            "com.dalsaLix.action.COMPLETE_TASK" -> {
                // Without a task_id extra goAsync is never called, so the broadcast ends when
                // onReceive returns.
                intent.getStringExtra("task_id")?.let { taskId ->
                    markTaskAsCompleted(context, taskId, goAsync())
                }
            }
        }
    }

    /**
     * Holds the checkTasks subscription through autoDispose and is cleared once a Success or Error
     * result arrives.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * pendingResult keeps the broadcast alive after onReceive returns, so each terminal path below
     * must call finish on it.
     */
    private fun markTaskAsCompleted(context: Context, taskId: String, pendingResult: PendingResult) {
        toDoInteractor.checkTasks(listOf(taskId))
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    if (it is Result.Success) {
                        compositeDisposable.clear()
                        // The application context is used because the receiver's own context is
                        // only meant for the span of the broadcast.
                        Toast.makeText(context.applicationContext, forkString(R.string.todo_task_completed_toast), Toast.LENGTH_LONG).show()
                        val toDoLogger = ToDoHelper.toDoLogger
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} markTaskAsCompleted() success | taskId: $taskId")
                        }
                        pendingResult.finish()
                    } else {
                        (it as? Result.Error)?.let {
                            compositeDisposable.clear()
                            val toDoLogger = ToDoHelper.toDoLogger
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.e("${toDoLogger.tagPrefix} markTaskAsCompleted() error | error: ${it.error}")
                            }
                            pendingResult.finish()
                        }
                    }
                },
                {
                    // A failure in the stream itself is logged here and still finishes the
                    // broadcast.
                    it.timberErr()
                    pendingResult.finish()
                }
            ).autoDispose(compositeDisposable)
    }

}
