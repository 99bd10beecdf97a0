package com.dalsaLix.fork.ui.deleteownmessages

import android.view.Gravity
import android.widget.LinearLayout
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.ui.deleteownmessages.settings.DeleteOwnMessagesBottomSheet
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.helper.DeleteOwnMessagesManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ChatObject
import org.telegram.messenger.R
import org.telegram.messenger.UserObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Cells.CheckBoxCell
import org.telegram.ui.Components.LayoutHelper

/**
 * Decides whether the Delete Own Messages sheet applies to a chat or private dialog and opens it,
 * optionally after a confirmation dialog.
 */
object DeleteOwnMessagesFeature : KoinComponent {

    private val preferenceHelper: PreferenceHelper by inject()

    /**
     * @param chat   the available chat-like object (group / channel / megagroup) or null.
     * @param user   the private peer for 1-on-1 dialogs or null.
     * @param selfId the current user's id — used to exclude 1-on-1 with yourself.
     */
    @JvmStatic
    fun isApplicable(chat: TLRPC.Chat?, user: TLRPC.User?, selfId: Long): Boolean {
        // A given user takes precedence and chat is then ignored; only a dialog with yourself is
        // rejected.
        if (user != null) return user.id != selfId
        if (chat == null) return false
        // Channels (not megagroups) only qualify when the user may delete messages there.
        if (ChatObject.isChannelAndNotMegaGroup(chat) && !ChatObject.canUserDoAction(chat, ChatObject.ACTION_DELETE_MESSAGES)) {
            return false
        }
        // Every remaining chat, including a channel where deleting is allowed, still requires that
        // the current user is in it.
        return ChatObject.isInChat(chat)
    }

    /**
     * Convenience gate so chat screens can ask "should I show the Proceed dialog before opening
     * the Delete Own Messages sheet?" in one call. Returns false if the user has opted out
     * (checkbox in the dialog persisted) or another run is already in progress.
     */
    @JvmStatic
    fun shouldShowPreAlert(chat: TLRPC.Chat?, user: TLRPC.User?, selfId: Long): Boolean =
        isApplicable(chat, user, selfId)
            && !preferenceHelper.isDeleteOwnMessagesPromptSkipped()
            && !DeleteOwnMessagesManager.isRunning()

    /**
     * Builds the Proceed / Skip dialog shown before the Delete Own Messages sheet is opened.
     *
     * @param fragment the hosting fragment, supplying the activity and the resource provider.
     * @param chat nullable chat-like object backing the upcoming sheet.
     * @param user nullable private peer backing the upcoming sheet.
     * @param onProceed runnable handed to the sheet when the user confirms, or run right away
     *   when the user skips. The skip flag is persisted first (when ticked).
     */
    @JvmStatic
    fun createPreAlert(fragment: BaseFragment, chat: TLRPC.Chat?, user: TLRPC.User?, onProceed: Runnable): AlertDialog {
        val context = fragment.parentActivity
        val cell = CheckBoxCell(context, 1, fragment.resourceProvider).apply {
            setMultiline(true)
            setText(forkString(R.string.delete_own_messages_prompt_dont_show), "", false, false)
            // The whole cell toggles the box with animation, not just the checkbox itself.
            setOnClickListener { setChecked(!isChecked, true) }
        }
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 8, 4, 8, 4))
        }
        val dialog = AlertDialog.Builder(context, fragment.resourceProvider)
            .setTitle(forkString(R.string.delete_own_messages_prompt_title))
            .setMessage(forkString(R.string.delete_own_messages_prompt_message))
            .setView(container)
            .setPositiveButton(forkString(R.string.delete_own_messages_confirm_delete)) { _, _ ->
                persistSkip(cell.isChecked)
                // Proceed hands onProceed to the sheet, so it runs only through the sheet and not
                // here.
                openFeature(fragment, chat, user, onProceed)
            }
            .setNegativeButton(forkString(R.string.delete_own_messages_prompt_skip)) { _, _ ->
                persistSkip(cell.isChecked)
                // Skip bypasses the sheet entirely and runs onProceed at once.
                onProceed.run()
            }
            .create()
        dialog.setOnShowListener {
            dialog.makeRedPositiveButton()
        }
        return dialog
    }

    private fun persistSkip(checked: Boolean) {
        // Only ever sets the flag. Leaving the box unticked never clears an earlier opt-out.
        if (checked) preferenceHelper.setDeleteOwnMessagesPromptSkipped(true)
    }

    private fun openFeature(fragment: BaseFragment, chat: TLRPC.Chat?, user: TLRPC.User?, runnable: Runnable) {
        // Private dialogs use the user id, chats the negated chat id, so chat 500 becomes -500.
        // With neither given, no sheet opens and the runnable never runs.
        val dialogId = when {
            user != null -> user.id
            chat != null -> -chat.id
            else -> return
        }
        val title = when {
            user != null -> UserObject.getUserName(user)
            chat != null -> chat.title ?: ""
            else -> ""
        }
        // Private dialogs pass 0, since only a chat supplies a date.
        val channelCreateDate = chat?.date ?: 0
        DeleteOwnMessagesBottomSheet(
            fragment,
            fragment.currentAccount,
            dialogId,
            title,
            channelCreateDate,
            user != null,
            runnable,
        ).show()
    }
}
