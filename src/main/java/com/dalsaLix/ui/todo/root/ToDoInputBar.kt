package com.dalsaLix.ui.todo.root

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import org.telegram.ui.Components.ChatActivityEnterView

/**
 * The to-do root screen's task input: the chat input bar laid over [parentFragment], the screen's
 * root. Its send button shows only while there is text to send, and gives way to a spinner while a
 * task is being created (showLoading).
 */
class ToDoInputBar(
    context: Activity,
    parentFragment: FrameLayout,
) : ChatActivityEnterView(context, null, null, false) {

    /** Starts with the spinner hidden and no send button, as the field is empty. */
    fun initProgressButton() {
        showLoading(false, false)
    }

    /** The screen asks for the send button as it sets the bar up; it shows only while there is text. */
    override fun setForceShowSendButton(value: Boolean, animated: Boolean) {
        super.setForceShowSendButton(value, animated)
        updateSendButtonState()
    }

    fun updateSendButtonState() {
        sendButton.visibility = if (fieldText?.toString().isNullOrBlank()) View.INVISIBLE else View.VISIBLE
    }
}
