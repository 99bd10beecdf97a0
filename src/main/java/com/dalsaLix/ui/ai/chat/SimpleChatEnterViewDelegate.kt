package com.dalsaLix.ui.ai.chat

import org.telegram.ui.Components.ChatActivityEnterView

/**
 * Input-field delegate of the app's own input bars (the AI chat, the to-do screen): each screen
 * overrides only the events it handles.
 */
open class SimpleChatEnterViewDelegate : ChatActivityEnterView.ChatActivityEnterViewDelegate {
    override fun onCustomStartButtonClick() = Unit
}
