package com.dalsaLix.ui.ai.chat

import timber.log.Timber

/** What happens on the AI chat screen. */
sealed class AiChatControllerEvent {
    /** The sheet is laid out and shown. */
    object ShowPage : AiChatControllerEvent() {
        override fun toString() = "ShowPage"
    }
}

/** Takes the AI chat screen's events; each is written to the log. */
object AiChatEventObserver {
    fun onEvent(event: AiChatControllerEvent) {
        Timber.d("AI chat: %s", event)
    }
}
