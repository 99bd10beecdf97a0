/*
 * Holds the word being edited and accepts it only when its trimmed length is between 3 and 30
 * characters. It tells the view which error to show, whether saving is enabled, and whether to
 * save or shake on apply.
 */
package com.dalsaLix.ui.messages_filter.filter_word

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter

import moxy.InjectViewState

import org.telegram.messenger.R

@InjectViewState
class FilterWordPresenter(
    originalWord: String?,
    private val resourceManager: ResourceManager,
) : BasePresenter<FilterWordView>() {
    /**
     * Stays untrimmed until the first onWordChanged call.
     */
    private var word = originalWord.orEmpty()

    private fun isWordLengthValid() = word.length in MIN_WORD_LENGTH..MAX_WORD_LENGTH

    fun onWordChanged(newWord: String) {
        word = newWord.trim()

        with(viewState) {
            // More than 30 characters gets the maximum message and every other length the minimum
            // one. For example, "  ab " trims to "ab" (length 2), which shows the minimum error
            // and disables saving. A 10-character word hides the error.
            val wordError = if (word.length > MAX_WORD_LENGTH) {
                resourceManager.getString(R.string.messages_filter_word_max_length_error, MAX_WORD_LENGTH)
            } else {
                resourceManager.getString(R.string.messages_filter_word_min_length_error, MIN_WORD_LENGTH)
            }

            renderError(isErrorVisible = !isWordLengthValid(), errorText = wordError)
            renderApplyButtonState(isWordLengthValid())
        }
    }

    fun onApplyClick() {
        if (isWordLengthValid()) {
            viewState.saveWordAndFinishScreen(word)
        } else {
            viewState.shakeViewsOnError()
        }
    }

    override fun onFirstViewAttach() {
        with(viewState) {
            renderWord(word)
            renderError(isErrorVisible = false, errorText = "")
        }
    }

    companion object {
        private const val MIN_WORD_LENGTH = 3
        private const val MAX_WORD_LENGTH = 30
    }
}
