/*
 * Calls the filter-word presenter can make on its screen: the three render calls keep only their
 * latest state for replay, while saving and shaking happen only once.
 */
package com.dalsaLix.ui.messages_filter.filter_word

import com.dalsaLix.ui.base.mvp.base.BaseView

import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface FilterWordView : BaseView {
    @AddToEndSingle
    fun renderWord(word: String)
    @AddToEndSingle
    fun renderError(isErrorVisible: Boolean, errorText: String)
    @AddToEndSingle
    fun renderApplyButtonState(isEnabled: Boolean)

    @OneExecution
    fun saveWordAndFinishScreen(word: String)
    
    @OneExecution
    fun shakeViewsOnError()
}
