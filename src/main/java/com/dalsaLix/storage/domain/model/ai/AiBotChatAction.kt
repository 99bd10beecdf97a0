/*
 * Read-only record of one action: id, two icon URLs, command, title, description and two flags.
 */
package com.dalsaLix.storage.domain.model.ai

class AiBotChatAction(val id: String, val iconUrl: String, val messageActionIconUrl: String, val isMessageAction: Boolean, val isPrompt: Boolean, val command: String, val title: String, val description: String)
