package com.dalsaLix.ui.export.progress

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.resettableLazy

import java.lang.ref.WeakReference

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.DialogObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.messenger.databinding.ForkContentChatExportProgressBinding
import org.telegram.tgnet.TLObject
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.AvatarDrawable
import org.telegram.ui.LaunchActivity

/**
 * Bottom sheet that shows the progress of a chat-history export.
 *
 * While an export is running ([ChatHistoryExportProgressUiState.InProgress]) the sheet:
 *  - updates the counter texts,
 *  - shows the determinate progress bar,
 *  - lets the user go back to the app or stop the export.
 *
 * @param fragment the fragment that opens the bottom sheet; it supplies the activity context
 *                 and is used for navigation.
 */
class ChatHistoryExportProgressBottomSheet(private val fragment: BaseFragment) :
    MvpBottomSheet(
        fragment.parentActivity ?: throw IllegalStateException(),
        /* applyBackground = */ true,
    ), ChatHistoryExportProgressView {

    /**
     * The presenter is obtained from Koin inside Moxy's factory, so Moxy decides when it is
     * created and reused.
     */
    private val presenter by moxyPresenter {
        val presenter: ChatHistoryExportProgressPresenter by inject()
        presenter
    }

    /**
     * Inflated on first access with the fragment's activity.
     */
    private val binding by resettableLazy {
        ForkContentChatExportProgressBinding.inflate(LayoutInflater.from(fragment.parentActivity))
    }

    /**
     * Last rendered state. Decides the primary button action, and is used to skip progress-bar
     * updates and avatar re-binding when nothing relevant changed.
     */
    private var lastState: ChatHistoryExportProgressUiState? = null

    init {
        setApplyBottomPadding(false)
    }

    override fun onCreateView(savedInstanceState: Bundle?): View {
        // Registered when the view is created, so current() returns this sheet only from then
        // until dismiss.
        currentRef = WeakReference(this)
        setupViews()
        setupListeners()
        return binding.root
    }

    override fun dismiss() {
        // Clear the shared reference only if it still points at this sheet. A newer sheet may have
        // replaced it, and dismissing an older one must not make current() lose the newer one.
        if (currentRef?.get() === this) {
            currentRef = null
        }
        super.dismiss()
    }

    private fun setupViews() {
        binding.imageMascot.apply {
            setAutoRepeat(true)
            setAnimation(R.raw.fork_duck_export, 150, 150)
            playAnimation()
        }
        binding.textCounter.setTextColor(
            getThemedColor(Theme.key_windowBackgroundWhiteGrayText)
        )
        binding.textCounterSecondary.setTextColor(
            getThemedColor(Theme.key_windowBackgroundWhiteGrayText)
        )
        binding.textTitle.apply {
            setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            withMediumTypeface()
        }
        binding.textSubtitle.setTextColor(
            getThemedColor(Theme.key_windowBackgroundWhiteGrayText)
        )
        applyInfoTableTheme()
        binding.textStopExport.apply {
            setTextColor(Theme.key_text_RedRegular.toThemedColor())
            text = forkString(R.string.chat_export_history_progress_stop_export)
        }
        binding.buttonPrimary.applyColors()
    }

    private fun setupListeners() {
        binding.buttonPrimary.safeThrottledClick {
            // The action is chosen from lastState at click time, so one button serves both states.
            // Any state other than Completed, including null before the first render, goes back to
            // the app.
            when (lastState) {
                is ChatHistoryExportProgressUiState.Completed -> presenter.onShowMyDataClick()
                else -> presenter.onBackToAppClick()
            }
        }
        binding.textStopExport.safeThrottledClick {
            presenter.onStopExportClick()
        }
    }

    override fun render(state: ChatHistoryExportProgressUiState) {
        val previous = lastState
        lastState = state
        when (state) {
            is ChatHistoryExportProgressUiState.InProgress -> {
                binding.textCounter.visibility = View.VISIBLE
                binding.textCounter.text = state.counterText

                // Show the optional second line only when present; hide it otherwise so the
                // layout doesn't reserve empty vertical space.
                state.secondaryCounterText?.let { text ->
                    binding.textCounterSecondary.text = text
                    binding.textCounterSecondary.visibility = View.VISIBLE
                } ?: run {
                    binding.textCounterSecondary.visibility = View.GONE
                }
                binding.progressBar.visibility = View.VISIBLE
                // Only update the bar when the fraction actually moved.
                if (previous !is ChatHistoryExportProgressUiState.InProgress ||
                    previous.progressFraction != state.progressFraction
                ) {
                    binding.progressBar.setProgress(state.progressFraction)
                }
                binding.textTitle.text = state.title
                binding.textSubtitle.apply {
                    visibility = View.VISIBLE
                    text = state.subtitle
                }
                bindInfoTable(
                    info = state.info,
                    previousInfo = (previous as? ChatHistoryExportProgressUiState.InProgress)?.info,
                )
                binding.buttonPrimary.text = state.primaryButtonText
                // Stop button is only meaningful while the export is running.
                binding.textStopExport.visibility = View.VISIBLE
            }

            is ChatHistoryExportProgressUiState.Completed -> {
                // Same TextView now carries the final total-size readout.
                binding.textCounter.visibility = View.VISIBLE
                binding.textCounter.text = state.totalSizeText
                // No second line in the completed state — clear it explicitly so the previous
                // in-progress value doesn't linger when we transition.
                binding.textCounterSecondary.visibility = View.GONE
                binding.progressBar.visibility = View.VISIBLE
                // Completed always forces the bar to full, whatever fraction was last shown.
                binding.progressBar.setProgress(1f)
                binding.textTitle.text = state.title
                binding.textSubtitle.apply {
                    visibility = View.VISIBLE
                    text = state.subtitle
                }
                bindInfoTable(
                    info = state.info,
                    previousInfo = (previous as? ChatHistoryExportProgressUiState.Completed)?.info,
                )
                binding.buttonPrimary.text = state.primaryButtonText
                // No "Stop Export" once we reach a terminal state.
                binding.textStopExport.visibility = View.GONE
            }

        }
    }

    /**
     * Theme the "From - To / Chat / Format" info table and set its label texts.
     */
    private fun applyInfoTableTheme() {
        val tableBg = getThemedColor(Theme.key_graySection)
        val tableBorder = getThemedColor(Theme.key_table_border)
        val labelColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText)
        val valueColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText)

        binding.infoTable.infoChatLabel.text = forkString(R.string.chat_export_history_info_chat)
        binding.infoTable.infoFormatLabel.text = forkString(R.string.chat_export_history_info_format)
        binding.infoTable.infoFromLabel.text = forkString(R.string.chat_export_history_from_title)
        binding.infoTable.infoToLabel.text = forkString(R.string.chat_export_history_to_title)

        listOf(
            binding.infoTable.infoChatLabel,
            binding.infoTable.infoFormatLabel,
            binding.infoTable.infoFromLabel,
            binding.infoTable.infoToLabel,
        ).forEach { field ->
            field.setBackgroundColor(tableBg)
            field.setTextColor(labelColor)
            field.withMediumTypeface()
        }
        listOf(
            binding.infoTable.infoChatName,
            binding.infoTable.infoFormatValue,
            binding.infoTable.infoFromValue,
            binding.infoTable.infoToValue,
        ).forEach { it.setTextColor(valueColor) }

        listOf(
            binding.infoTable.infoColSeparator1,
            binding.infoTable.infoColSeparator2,
            binding.infoTable.infoColSeparator3,
            binding.infoTable.infoColSeparator4,
            binding.infoTable.infoRowSeparator1,
            binding.infoTable.infoRowSeparator2,
            binding.infoTable.infoRowSeparator3,
        ).forEach { it.setBackgroundColor(tableBorder) }

        binding.infoTable.infoChatAvatar.setRoundRadius(AndroidUtilities.dp(11f))

        // Outline the whole table with a rounded hairline border.
        val strokePx = AndroidUtilities.dp(1f)
        val radiusPx = AndroidUtilities.dp(12f).toFloat()
        val backgroundDrawable = GradientDrawable().apply {
            cornerRadius = radiusPx
            setColor(getThemedColor(Theme.key_windowBackgroundWhite))
        }
        binding.infoTable.root.background = backgroundDrawable
        // The stroke is a foreground drawable so it is drawn above the cells' own backgrounds. If
        // it were part of the background, the label cells would paint over it.
        binding.infoTable.root.foreground = GradientDrawable().apply {
            cornerRadius = radiusPx
            setStroke(strokePx, tableBorder)
        }
        // Zero padding lets the cells and separators reach the border stroke.
        binding.infoTable.root.setPadding(0, 0, 0, 0)
        // Clips the cells to the rounded outline of the background drawable, so square cell
        // backgrounds don't poke past the 12dp corners.
        binding.infoTable.root.clipToOutline = true
    }

    private fun bindInfoTable(
        info: ExportInfoTable?,
        previousInfo: ExportInfoTable?,
    ) {
        val root = binding.infoTable.root
        // Without info the whole table is hidden and no avatar is bound.
        if (info == null) {
            root.visibility = View.GONE
            return
        }
        root.visibility = View.VISIBLE
        binding.infoTable.infoChatName.text = info.chatName
        binding.infoTable.infoFormatValue.text = info.format
        binding.infoTable.infoFromValue.text = info.fromLabel
        binding.infoTable.infoToValue.text = info.toLabel

        // Re-bind the avatar only when the account or dialog differs. A null previousInfo means a
        // first render or a change of state kind (for example InProgress to Completed), and it
        // always counts as changed.
        val chatChanged = previousInfo?.let {
            it.account != info.account || it.dialogId != info.dialogId
        } ?: true
        if (chatChanged) {
            bindAvatar(info)
        }
    }

    private fun bindAvatar(info: ExportInfoTable) {
        val messagesController = MessagesController.getInstance(info.account)
        val avatarObject: TLObject? =
            if (DialogObject.isUserDialog(info.dialogId)) {
                messagesController.getUser(info.dialogId)
            } else {
                // A non-user dialog id is negated before the lookup, so getChat gets the positive
                // chat id.
                messagesController.getChat(-info.dialogId)
            }
        val avatarDrawable = AvatarDrawable().also {
            it.setInfo(info.account, avatarObject)
        }
        binding.infoTable.infoChatAvatar.setForUserOrChat(avatarObject, avatarDrawable)
    }

    override fun showStopConfirmation() {
        // Without an activity no confirmation is shown, so the stop is never confirmed.
        val ctx = fragment.parentActivity ?: return
        val builder = AlertDialog.Builder(ctx)
            .setTitle(forkString(R.string.chat_export_history_stop_alert_title))
            .setMessage(forkString(R.string.chat_export_history_stop_alert_message))
            .setNegativeButton(telegramString(R.string.Cancel), null)
            .setPositiveButton(
                forkString(R.string.chat_export_history_stop_alert_stop)
            ) { _, _ -> presenter.onStopConfirmed() }
        val dialog = builder.create()
        showDialog(dialog)
        // Applied after the dialog is shown.
        dialog.makeRedPositiveButton()
    }

    override fun openExportedContent(uri: Uri) {
        // The activity is read before dismissing. The sheet is dismissed even when no activity is
        // left, but then nothing is opened.
        val activity = fragment.parentActivity
        dismiss()
        if (activity == null) return
        runCatching {
            // Open the exported file in a viewer app with read permission. If no app handles the
            // intent, the system chooser is shown so the user is told nothing can open it; other
            // failures are ignored.
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed because the sheet is being dismissed and the viewer is started as its own
                // task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                activity.startActivity(viewIntent)
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(
                    Intent.createChooser(viewIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Opens Saved Messages of the given account. If that account isn't the selected one, switch
     * first ([org.telegram.ui.LaunchActivity.switchToAccount]) so the chat opens against the
     * right account.
     */
    override fun openSavedMessages(account: Int) {
        val activity = fragment.parentActivity
        dismiss()
        val params = Bundle().apply {
            // Opening a chat with the account's own user id shows its Saved Messages.
            putLong("user_id", UserConfig.getInstance(account).clientUserId)
        }
        // No account switch happens unless the activity is a LaunchActivity.
        if (activity is LaunchActivity && UserConfig.selectedAccount != account) {
            activity.switchToAccount(account, true)
        }
        // Read after the possible switch so the chat is pushed onto the current top fragment.
        // Falls back to the opening fragment when there is none.
        val current = LaunchActivity.getLastFragment() ?: fragment
        current.presentFragment(ChatActivity(params))
    }

    override fun showFailedDialog(message: String) {
        // Same order as openExportedContent: the sheet always closes, and the alert is shown only
        // when an activity exists. Failures while showing it are ignored.
        val parentActivity = fragment.parentActivity
        dismiss()
        if (parentActivity == null) return
        runCatching {
            AlertDialog.Builder(parentActivity)
                .setTitle(forkString(R.string.chat_export_history_dialog_title))
                .setMessage(message)
                .setPositiveButton(telegramString(R.string.OK), null)
                .show()
        }
    }

    override fun dismissSheet() {
        dismiss()
    }

    companion object {
        /**
         * Currently-shown sheet instance (if any). Stored as a [WeakReference] so a dismissed
         * sheet can be garbage-collected; it is cleared explicitly in [dismiss].
         */
        @Volatile
        private var currentRef: WeakReference<ChatHistoryExportProgressBottomSheet>? = null

        /**
         * Returns the currently-shown sheet, or null if none is showing.
         */
        @JvmStatic
        fun current(): ChatHistoryExportProgressBottomSheet? = currentRef?.get()
    }
}
