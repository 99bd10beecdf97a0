package com.dalsaLix.ui.todo.schedule

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoScheduleOptionsView commands for ToDoScheduleOptionsPresenter.
 */
class `ToDoScheduleOptionsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoScheduleOptionsView$$State`()
}
