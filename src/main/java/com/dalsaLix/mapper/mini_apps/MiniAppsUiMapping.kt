/*
 * Converts stored mini apps into list rows, taking each row's description from bot user activity
 * or from stored text.
 */
package com.dalsaLix.mapper.mini_apps

import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.storage.domain.model.mini_apps.MiniApp
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC

/**
 * Returns a new mutable list in input order, and every row gets the same localized open-button
 * label.
 */
fun List<MiniApp>.mapToUi(resourceManager: ResourceManager) = mapTo(mutableListOf()) {
    MiniAppItem.Data(
        it.botUsername,
        it.launchLink,
        it.botUser as TLRPC.User,
        it.title,
        getDescription(it, resourceManager),
        resourceManager.getString(R.string.mini_app_button_open),
        it.isPinned,
        it.isRecent
    )
}

private fun getDescription(it: MiniApp, resourceManager: ResourceManager): String {
    val user = it.botUser as? TLRPC.User
    // A positive active-user count on a TLRPC.User bot takes priority over the stored description.
    return if (user != null && user.bot_active_users > 0) {
        LocaleController.formatPluralStringComma("BotUsers", user.bot_active_users, ' ')
    } else {
        val rawDescription = it.description
        // An empty description becomes a placeholder built from the title, and newlines then
        // become spaces, so "Weather\nbot" reads "Weather bot".
        rawDescription.ifEmpty {
            resourceManager.getString(
                R.string.mini_app_empty_description_placeholder,
                it.title
            )
        }.replace("\n", " ").trimIndent()
    }
}
