/*
 * A bottom sheet, built entirely in code, lets the user pick a date range and message categories
 * for deleting their own messages in one chat, then shows the run's progress in the same sheet.
 * Clicks, switch toggles, picked dates and the confirmation go to a Moxy presenter. The presenter
 * answers through the view interface: render for the settings rows, the date pickers, the confirm
 * dialog, the reactions hint, the reset menu, and renderProgress. That last call swaps the
 * settings for a progress panel, or closes the sheet on cancellation. A companion-held weak
 * reference exposes the sheet whose view was last built, and dismissal forwards the optional
 * callback at most once.
 */
package com.dalsaLix.ui.deleteownmessages.settings

import android.app.DatePickerDialog
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.deleteownmessages.DeleteMessageBucket
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.export.ChatExportProgressBar
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.helper.DeleteOwnMessagesManager

import java.lang.ref.WeakReference
import java.util.Calendar

import kotlin.math.max

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.AndroidUtilities.dp
import org.telegram.messenger.DialogObject
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.tgnet.TLObject
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.AvatarDrawable
import org.telegram.ui.Components.BackupImageView
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.SessionBottomSheet.ItemView
import org.telegram.ui.Stories.recorder.HintView2

// Sheet to choose which of the user's own messages to delete in a chat; it also
// shows the deletion progress in place of the settings.
class DeleteOwnMessagesBottomSheet(
    private val fragment: BaseFragment,
    private val account: Int,
    private val dialogId: Long,
    private val chatTitle: String,
    private val chatCreationDate: Int,
    private val isPrivate: Boolean,
    private val onDismissed: Runnable?
) : MvpBottomSheet(
    fragment.parentActivity ?: throw IllegalStateException(),
    false
), DeleteOwnMessagesView {

    /**
     * The Moxy delegate builds the presenter from this factory, which resolves it from Koin with
     * the constructor's account, dialog id, title, creation date and private flag as parameters.
     */
    private val presenter: DeleteOwnMessagesPresenter by moxyPresenter {
        inject<DeleteOwnMessagesPresenter> {
            parametersOf(account, dialogId, chatTitle, chatCreationDate, isPrivate)
        }.value
    }

    /**
     * All lateinit views are assigned only in onCreateView and the builders it calls, so render or
     * renderProgress arriving before the view exists would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var settingsLayout: LinearLayout
    private lateinit var progressLayout: LinearLayout
    private lateinit var progressBar: ChatExportProgressBar
    private lateinit var progressCounter: TextView
    private lateinit var progressTitle: TextView
    private lateinit var progressSubtitle: TextView
    private lateinit var cancelTextView: TextView
    private lateinit var doneButton: BigActionButton
    private lateinit var createdItem: ItemView
    private lateinit var periodItem: ItemView
    private lateinit var buttonTextView: TextView
    /**
     * Insertion order follows the spec list in buildBucketItems; the map is read back only to find
     * the reactions row for the hint.
     */
    private val bucketItems = LinkedHashMap<DeleteMessageBucket, ItemView>()
    /**
     * Holds the hint while it is attached to the container; the hint's hidden listener resets it
     * to null, which lets showReactionsHint run again.
     */
    private var reactionsHint: HintView2? = null

    init {
        setOpenNoDelay(true)
        fixNavigationBar()
    }

    override fun onCreateView(savedInstanceState: Bundle?): View {
        // The reference is set only once the view is built, so current() returns null for a sheet
        // that was constructed but never shown.
        currentRef = WeakReference(this)
        val context = containerView.context

        // The root stacks the settings panel, the progress panel and the bottom button, and is
        // wrapped in a ScrollView at the end so tall content can scroll.
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(4f), 0, dp(4f), 0)

        settingsLayout = LinearLayout(context)
        settingsLayout.orientation = LinearLayout.VERTICAL

        // header: avatar + title + subtitle
        val avatar = BackupImageView(context)
        avatar.setRoundRadius(dp(35f))
        // The avatar is resolved once here from the cached user or chat; it is not refreshed
        // later.
        bindAvatar(avatar)
        settingsLayout.addView(
            avatar,
            LayoutHelper.createLinear(70, 70, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0)
        )

        val title = TextView(context)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        title.typeface = AndroidUtilities.bold()
        title.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        title.gravity = Gravity.CENTER
        // The chat title is substituted into the localized template, so the header names the chat
        // being cleaned.
        title.text = LocaleController.formatStringInternal(R.string.delete_own_messages_title, chatTitle)
        settingsLayout.addView(
            title,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                21,
                12,
                21,
                0
            )
        )

        val subtitle = TextView(context)
        subtitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        subtitle.gravity = Gravity.CENTER
        subtitle.text = forkString(R.string.delete_own_messages_subtitle)
        settingsLayout.addView(
            subtitle,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                21,
                4,
                21,
                21
            )
        )

        // creation date row (hidden until the state makes it visible)
        createdItem = ItemView(context, false)
        // The row starts hidden; render shows it only when the state's creationDateRowVisible is
        // true, and fills its value text at the same time.
        createdItem.iconView.setImageDrawable(tintedIcon(R.drawable.fork_ic_calendar2_24))
        createdItem.descriptionText.text = forkString(R.string.delete_own_messages_created)
        createdItem.needDivider = true
        createdItem.visibility = View.GONE
        settingsLayout.addView(createdItem)

        // period row: opens the range menu; supports long-press reset
        periodItem = ItemView(context, false)
        periodItem.iconView.setImageDrawable(tintedIcon(R.drawable.fork_ic_time_24))
        periodItem.descriptionText.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText4))
        periodItem.descriptionText.text = forkString(R.string.delete_own_messages_period)
        periodItem.needDivider = true
        periodItem.background = Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL)
        // A short tap opens the local range menu, while a long press is handed to the presenter;
        // returning true consumes the long press so the tap handler does not fire as well.
        periodItem.safeThrottledClick {
            showPeriodMenu()
        }
        periodItem.setOnLongClickListener {
            presenter.onPeriodLongClick()
            true
        }
        settingsLayout.addView(periodItem)

        // Bucket rows are appended after the period row, so they appear below it in the settings
        // panel.
        buildBucketItems(settingsLayout)

        root.addView(settingsLayout)

        // in-place progress views (shown once progress is rendered)
        progressLayout = LinearLayout(context)
        progressLayout.orientation = LinearLayout.VERTICAL
        // The panel starts hidden and becomes visible only in renderProgress, when it replaces the
        // settings panel and the button.
        progressLayout.visibility = View.GONE
        buildProgressViews(progressLayout)
        root.addView(progressLayout)

        buttonTextView = TextView(context)
        buttonTextView.setPadding(dp(34f), 0, dp(34f), 0)
        buttonTextView.gravity = Gravity.CENTER
        buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        buttonTextView.typeface = AndroidUtilities.bold()
        buttonTextView.text = forkString(R.string.delete_own_messages_button)
        buttonTextView.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText))
        applyRedButton()
        buttonTextView.safeThrottledClick {
            // The button is never disabled; instead the click is ignored while deleteEnabled is
            // false, and render signals that state by dimming the button to half alpha.
            if (deleteEnabled) presenter.onDeleteClick()
        }
        root.addView(
            buttonTextView,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                48,
                Gravity.NO_GRAVITY,
                16,
                15,
                16,
                16
            )
        )

        // The ScrollView is returned as the sheet's content, so every view added above sits inside
        // it.
        val scrollView = ScrollView(context)
        scrollView.addView(root)
        return scrollView
    }

    override fun dismissInternal() {
        // Clearing only on an identity match keeps a newer sheet registered when an older one is
        // dismissed later. The callback runs before super so it fires even if the base dismissal
        // is interrupted.
        if (currentRef?.get() === this) currentRef = null
        forwardDismiss()
        super.dismissInternal()
    }

    /**
     * Guards onDismissed against repeated dismissInternal calls, for example a tap on the done
     * button racing a cancellation dismiss.
     */
    private var dismissForwarded = false
    private fun forwardDismiss() {
        // Runs the dismiss callback at most once.
        if (dismissForwarded) return
        dismissForwarded = true
        onDismissed?.run()
    }

    /**
     * Starts true so the button works before the first render arrives; render then overwrites it
     * with each state.
     */
    private var deleteEnabled = true
    /**
     * Only the settings rows and the button are updated here; the progress panel is left to
     * renderProgress, and these rows keep updating even while hidden behind it.
     */
    override fun render(state: DeleteOwnMessagesSettingsState) {
        createdItem.visibility = if (state.creationDateRowVisible) View.VISIBLE else View.GONE
        createdItem.valueText.text = state.creationDateValue
        periodItem.valueText.text = state.periodValue
        deleteEnabled = state.deleteEnabled
        buttonTextView.alpha = if (state.deleteEnabled) 1f else 0.5f
    }

    /**
     * Both pickers share showDatePicker; the isFrom flag picks start-of-day or end-of-day, and the
     * chosen epoch seconds go back to the matching presenter setter.
     */
    override fun showFromDatePicker(current: Int, min: Int, max: Int) =
        showDatePicker(current, isFrom = true, min, max) { presenter.setFromDate(it) }

    override fun showToDatePicker(current: Int, min: Int, max: Int) =
        showDatePicker(current, isFrom = false, min, max) { presenter.setToDate(it) }

    /**
     * The reactions hint is hidden first so it does not float over the dialog. Without a parent
     * activity the dialog is silently skipped.
     */
    override fun showConfirmDialog() {
        hideReactionsHint()
        val activity = fragment.parentActivity ?: return
        val dialog = AlertDialog.Builder(activity)
            .setTitle(forkString(R.string.delete_own_messages_confirm_title))
            .setMessage(forkString(R.string.delete_own_messages_confirm_message))
            .setNegativeButton(telegramString(R.string.Cancel), null)
            .setPositiveButton(forkString(R.string.delete_own_messages_confirm_delete)) { _, _ ->
                presenter.onDeleteConfirmed()
            }
            .create()
        showDialog(dialog)
        // The positive button is recoloured only after showDialog has been called on the built
        // dialog.
        dialog.makeRedPositiveButton()
    }

    override fun renderProgress(progress: DeleteOwnMessagesProgress) {
        if (progress.phase == DeleteOwnMessagesProgress.Phase.CANCELLED) {
            // Cancelled has no view of its own: close the sheet and confirm with a bulletin.
            dismiss()
            BulletinFactory.of(fragment)
                .createSuccessBulletin(
                    AndroidUtilities.replaceTags(forkString(R.string.delete_own_messages_result_cancelled))
                )
                .show()
            return
        }
        // Every phase except cancelled reaches this point, so the settings panel and the main
        // button are hidden for good once progress starts.
        settingsLayout.visibility = View.GONE
        progressLayout.visibility = View.VISIBLE
        buttonTextView.visibility = View.GONE
        // The subtitle is shown for every phase except failed. Scanning has its own subtitle text,
        // and every other shown phase reuses the generic one.
        progressSubtitle.visibility =
            if (progress.phase != DeleteOwnMessagesProgress.Phase.FAILED) View.VISIBLE else View.GONE
        progressSubtitle.text = forkString(
            if (progress.phase == DeleteOwnMessagesProgress.Phase.SCANNING) {
                R.string.delete_own_messages_progress_scanning_subtitle
            } else {
                R.string.delete_own_messages_subtitle
            }
        )

        when (progress.phase) {
            DeleteOwnMessagesProgress.Phase.SCANNING -> {
                progressTitle.text = forkString(R.string.delete_own_messages_progress_scanning)
                // With a known total the counter reads, for example, 40 scanned of 200 as "40 /
                // 200" and the bar sits at 0.2. With a total of 0 the counter shows just "40" and
                // the bar stays at a fixed 0.05.
                progressCounter.text = if (progress.scanTotal > 0) {
                    buildSlashCounter(progress.scanned.toString(), progress.scanTotal.toString())
                } else {
                    progress.scanned.toString()
                }
                progressBar.visibility = View.VISIBLE
                progressBar.setProgress(
                    if (progress.scanTotal > 0) (progress.scanned.toFloat() / progress.scanTotal).coerceIn(0f, 1f) else 0.05f
                )
                cancelTextView.visibility = View.VISIBLE
                showBackToAppButton()
            }

            DeleteOwnMessagesProgress.Phase.DELETING -> {
                progressTitle.text = forkString(R.string.delete_own_messages_progress_deleting)
                progressCounter.text = buildSlashCounter(progress.deleted.toString(), progress.total.toString())
                progressBar.visibility = View.VISIBLE
                // For example, 3 deleted of 12 gives 0.25. A total of 0 shows an empty bar instead
                // of dividing by zero. Unlike the other phases, this fraction is not clamped to
                // 0..1.
                progressBar.setProgress(if (progress.total > 0) progress.deleted.toFloat() / progress.total else 0f)
                cancelTextView.visibility = View.VISIBLE
                showBackToAppButton()
            }

            // The reaction counter works like the scan counter: 5 removed of 20 reads "5 / 20"
            // with the bar at 0.25, while an unknown total shows the bare count.
            DeleteOwnMessagesProgress.Phase.REMOVING_REACTIONS -> {
                progressTitle.text = forkString(R.string.delete_own_messages_progress_reactions)
                progressCounter.text = if (progress.reactionTotal > 0) {
                    buildSlashCounter(progress.reactionsRemoved.toString(), progress.reactionTotal.toString())
                } else {
                    progress.reactionsRemoved.toString()
                }
                progressBar.visibility = View.VISIBLE
                // Without a known total, a fixed near-full fraction.
                progressBar.setProgress(
                    if (progress.reactionTotal > 0) (progress.reactionsRemoved.toFloat() / progress.reactionTotal).coerceIn(0f, 1f) else 0.95f
                )
                cancelTextView.visibility = View.VISIBLE
                showBackToAppButton()
            }

            // The result view is chosen inside showResult from the final counters.
            DeleteOwnMessagesProgress.Phase.DONE -> showResult(progress)

            DeleteOwnMessagesProgress.Phase.CANCELLED -> {} // routed to dismiss() above

            // A failure clears the counter and hides both the bar and the cancel action, leaving
            // only the done button to close the sheet.
            DeleteOwnMessagesProgress.Phase.FAILED -> {
                progressTitle.text = forkString(R.string.delete_own_messages_progress_failed)
                progressCounter.text = ""
                progressBar.visibility = View.GONE
                cancelTextView.visibility = View.GONE
                showDoneButton()
            }
        }
    }

    /**
     * Builds the progress panel top to bottom: looping animation, counter, bar, phase title,
     * quoted chat title, subtitle, done button and cancel text. It also assigns the lateinit
     * progress views that renderProgress relies on.
     */
    private fun buildProgressViews(layout: LinearLayout) {
        val context = layout.context
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.setPadding(dp(14f), dp(32f), dp(14f), dp(2f))

        val duck = RLottieImageView(context)
        duck.setAutoRepeat(true)
        // The animation is loaded at 150x150 to match the view size below, and set to repeat so it
        // keeps playing through every phase.
        duck.setAnimation(R.raw.fork_duck_cleaner, 150, 150)
        duck.playAnimation()
        layout.addView(duck, LayoutHelper.createLinear(150, 150, Gravity.CENTER_HORIZONTAL))

        progressCounter = TextView(context)
        progressCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        progressCounter.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        layout.addView(
            progressCounter,
            LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                0,
                14,
                0,
                0
            )
        )

        progressBar = ChatExportProgressBar(context)
        layout.addView(
            progressBar,
            LayoutHelper.createLinear(240, 5, Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0)
        )

        progressTitle = TextView(context)
        progressTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        progressTitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        progressTitle.withMediumTypeface()
        progressTitle.gravity = Gravity.CENTER
        layout.addView(
            progressTitle,
            LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                0,
                32,
                0,
                0
            )
        )

        val chatTitleText = TextView(context)
        chatTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        chatTitleText.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        chatTitleText.withMediumTypeface()
        chatTitleText.gravity = Gravity.CENTER
        // The chat title is wrapped in typographic quotes and set once; it does not change between
        // phases.
        chatTitleText.text = "“$chatTitle”"
        layout.addView(
            chatTitleText,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                16,
                4,
                16,
                0
            )
        )

        progressSubtitle = TextView(context)
        progressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        progressSubtitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        progressSubtitle.gravity = Gravity.CENTER
        progressSubtitle.text = forkString(R.string.delete_own_messages_subtitle)
        layout.addView(
            progressSubtitle,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL,
                16,
                8,
                16,
                0
            )
        )

        // One button serves two labels, "back to app" during running phases and "done" after a
        // result or failure. Both only dismiss the sheet; the cancel text is the only control here
        // that calls the manager.
        doneButton = BigActionButton(context)
        doneButton.setText(forkString(R.string.delete_own_messages_done_button))
        doneButton.applyColors()
        doneButton.visibility = View.GONE
        doneButton.safeThrottledClick { dismiss() }
        layout.addView(
            doneButton,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                14f,
                32f,
                14f,
                12f
            )
        )

        cancelTextView = TextView(context)
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        cancelTextView.setTextColor(getThemedColor(Theme.key_text_RedRegular))
        cancelTextView.gravity = Gravity.CENTER
        cancelTextView.setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        cancelTextView.text = telegramString(R.string.Cancel)
        cancelTextView.safeThrottledClick {
            // Cancels the running deletion; the sheet closes when the cancelled phase arrives.
            DeleteOwnMessagesManager.cancel()
        }
        layout.addView(
            cancelTextView,
            LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL
            )
        )
    }

    /**
     * Used by the three running phases, so the user can leave the sheet while the work is still
     * going.
     */
    private fun showBackToAppButton() {
        doneButton.visibility = View.VISIBLE
        doneButton.setText(forkString(R.string.delete_own_messages_back_to_app))
    }

    private fun showDoneButton() {
        doneButton.visibility = View.VISIBLE
        doneButton.setText(forkString(R.string.delete_own_messages_done_button))
    }

    /**
     * The result is empty only when both counters are zero. For example, 7 deleted and 2 reactions
     * removed gives the done title, a counter of "9" and a full bar. With 0 and 0 the sheet shows
     * the empty title, no counter and no bar.
     */
    private fun showResult(progress: DeleteOwnMessagesProgress) {
        val empty = progress.deleted == 0 && progress.reactionsRemoved == 0
        progressTitle.text = forkString(
            if (empty) R.string.delete_own_messages_result_empty else R.string.delete_own_messages_result_done
        )
        val achieved = progress.deleted + progress.reactionsRemoved
        progressCounter.text = if (achieved > 0) achieved.toString() else ""
        progressBar.visibility = if (empty) View.GONE else View.VISIBLE
        if (!empty) progressBar.setProgress(1f)
        cancelTextView.visibility = View.GONE
        showDoneButton()
    }

    // Renders "current / total" with the total in bold and the primary text color.
    private fun buildSlashCounter(current: String, total: String): CharSequence {
        val sb = SpannableStringBuilder()
        sb.append(current).append(" / ")
        // The start index falls right after " / ", so both spans cover only the total. In "40 /
        // 200", start is 5 and the spans run from 5 to 8.
        val start = sb.length
        sb.append(total)
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(
            ForegroundColorSpan(getThemedColor(Theme.key_windowBackgroundWhiteBlackText)),
            start,
            sb.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return sb
    }

    /**
     * Builds a rounded background with a 24dp radius, filled with the theme's attach-audio
     * background color. Its pressed overlay is the window background color at alpha 120 of 255.
     */
    private fun applyRedButton() {
        buttonTextView.background = Theme.createSimpleSelectorRoundRectDrawable(
            dp(24f),
            getThemedColor(Theme.key_chat_attachAudioBackground),
            ColorUtils.setAlphaComponent(
                getThemedColor(Theme.key_windowBackgroundWhite),
                120
            )
        )
    }

    /**
     * The order of the spec list fixes the on-screen order of the five rows and the insertion
     * order of bucketItems.
     */
    private fun buildBucketItems(layout: LinearLayout) {
        val context = layout.context
        val specs = listOf(
            BucketSpec(
                bucket = DeleteMessageBucket.TEXT,
                icon = R.drawable.fork_ic_messages_24,
                title = R.string.delete_own_messages_type_text,
                subtitle = R.string.delete_own_messages_type_text_subtitle
            ),
            BucketSpec(
                bucket = DeleteMessageBucket.MEDIA,
                icon = R.drawable.fork_ic_media_24,
                title = R.string.delete_own_messages_type_media,
                subtitle = R.string.delete_own_messages_type_media_subtitle
            ),
            BucketSpec(
                bucket = DeleteMessageBucket.POLLS,
                icon = R.drawable.fork_ic_polls_24,
                title = R.string.delete_own_messages_type_polls,
                subtitle = R.string.delete_own_messages_type_polls_subtitle
            ),
            BucketSpec(
                bucket = DeleteMessageBucket.REACTIONS,
                icon = R.drawable.fork_ic_reactions_24,
                title = R.string.delete_own_messages_type_reactions,
                subtitle = R.string.delete_own_messages_type_reactions_subtitle
            ),
            BucketSpec(
                bucket = DeleteMessageBucket.OTHER,
                icon = R.drawable.fork_ic_other_24,
                title = R.string.delete_own_messages_type_other,
                subtitle = R.string.delete_own_messages_type_other_subtitle
            )
        )
        specs.forEachIndexed { index, spec ->
            val item = ItemView(context, true)
            item.iconView.setImageDrawable(tintedIcon(spec.icon))
            item.valueText.text = forkString(spec.title)
            item.descriptionText.text = forkString(spec.subtitle)
            // Reactions default off
            item.switchView.setChecked(spec.bucket != DeleteMessageBucket.REACTIONS, false)
            // With five specs, indices 0 to 3 get a divider and the last row, OTHER, does not.
            item.needDivider = index < specs.lastIndex
            item.background = Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 7)
            // A tap anywhere on the row flips the switch with animation and reports the new state.
            // The presenter hears only about changes, not the initial checked values set above.
            item.setOnClickListener { _ ->
                item.switchView.setChecked(!item.switchView.isChecked, true)
                presenter.onBucketToggled(spec.bucket, item.switchView.isChecked)
            }
            // Keyed by bucket, so showReactionsHint can find the reactions row without searching
            // the layout.
            bucketItems[spec.bucket] = item
            layout.addView(item)
        }
    }

    // Shows a hint above the reactions row, its arrow pointing at the row's switch.
    override fun showReactionsHint() {
        // Nothing is shown if the reactions row is missing or if a hint is still attached, which
        // prevents stacked hints.
        val item = bucketItems[DeleteMessageBucket.REACTIONS] ?: return
        if (reactionsHint != null) return // already showing
        val hint = HintView2(container.context, HintView2.DIRECTION_BOTTOM)
            .setMultilineText(true)
            .setDuration(5000L)
            .setHideByTouch(true)
            .useScale(true)
            .setText(forkString(R.string.delete_own_messages_reactions_hint))
        // On hide, the hint removes itself from the container. It clears the field only if the
        // field still points to this hint, so a newer hint is not forgotten.
        hint.setOnHiddenListener {
            AndroidUtilities.removeFromParent(hint)
            if (reactionsHint === hint) reactionsHint = null
        }
        // The width cap is the larger of half the container width and the width cutInFancyHalf
        // computes for the text.
        hint.setMaxWidthPx(
            max(container.measuredWidth / 2, HintView2.cutInFancyHalf(hint.text, hint.textPaint))
        )
        container.addView(
            hint,
            LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 100f, Gravity.TOP or Gravity.FILL_HORIZONTAL, 16f, 0f, 16f, 0f)
        )
        reactionsHint = hint

        // Positioning is posted so it runs after layout, once window locations and measured sizes
        // are valid.
        container.post {
            val itemPos = IntArray(2)
            val containerPos = IntArray(2)
            item.getLocationInWindow(itemPos)
            container.getLocationInWindow(containerPos)
            // The offset puts the hint's 100dp-tall frame just above the row. For example, with
            // the row at y 600px, the container at 200px and 100dp equal to 300px, the translation
            // is 100px.
            hint.translationY = itemPos[1] - containerPos[1] - dp(100f).toFloat()

            // Aim the arrow at the switch, not the row's center.
            val switchPos = IntArray(2)
            item.switchView.getLocationInWindow(switchPos)
            val switchCenterX = switchPos[0] + item.switchView.measuredWidth / 2f
            // The joint x is measured from the hint's own left edge, so the container's x and the
            // 16dp left margin given in the frame params are both subtracted.
            hint.setJointPx(
                0f,
                switchCenterX - containerPos[0] - dp(16f)
            )

            hint.show()
        }
    }

    private fun hideReactionsHint() {
        reactionsHint?.hide()
    }

    // Long-press menu on the period row with a single reset action.
    override fun showPeriodResetMenu() {
        // Anchored on the period row, with no scrim and no dimming, so the sheet behind stays
        // fully visible.
        ItemOptions.makeOptions(container, periodItem)
            .add(R.drawable.msg_delete, forkString(R.string.delete_own_messages_period_reset), true) {
                presenter.resetPeriod()
            }
            .setDrawScrim(false)
            .setDimAlpha(0)
            .show()
    }

    // Period row menu: reset to all time, or pick the "from" or "to" date.
    private fun showPeriodMenu() {
        // Each action only notifies the presenter. Date pickers open later, when the presenter
        // calls showFromDatePicker or showToDatePicker.
        ItemOptions.makeOptions(container, periodItem)
            .setScrimViewBackground(ColorDrawable(getThemedColor(Theme.key_dialogBackground)))
            .add(
                R.drawable.msg_reset,
                forkString(R.string.delete_own_messages_period_all_time)
            ) { presenter.resetPeriod() }
            .add(
                R.drawable.fork_ic_calendar2_24,
                forkString(R.string.delete_own_messages_period_from_action)
            ) { presenter.onFromRowClick() }
            .add(
                R.drawable.fork_ic_calendar2_24,
                forkString(R.string.delete_own_messages_period_to_action)
            ) { presenter.onToRowClick() }
            .show()
    }

    /**
     * User dialogs are looked up by their id directly; for any other dialog the id is negated
     * before looking up the chat, and the result may be a user, a chat or null.
     */
    private fun bindAvatar(view: BackupImageView) {
        val messagesController = MessagesController.getInstance(account)
        val peer: TLObject? = if (DialogObject.isUserDialog(dialogId)) {
            messagesController.getUser(dialogId)
        } else {
            messagesController.getChat(-dialogId)
        }
        val avatarDrawable = AvatarDrawable()
        avatarDrawable.setInfo(account, peer)
        view.setForUserOrChat(peer, avatarDrawable)
    }

    private fun tintedIcon(iconRes: Int): Drawable? {
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource. A missing resource yields null.
        val drawable = ContextCompat.getDrawable(context, iconRes)?.mutate() ?: return null
        drawable.colorFilter = PorterDuffColorFilter(
            getThemedColor(Theme.key_windowBackgroundWhiteGrayIcon),
            PorterDuff.Mode.SRC_IN
        )
        return drawable
    }

    private fun showDatePicker(
        current: Int,
        isFrom: Boolean,
        min: Int,
        max: Int,
        onPicked: (Int) -> Unit
    ) {
        val activity = fragment.parentActivity ?: return
        // A non-positive min means no lower bound, so 0 is used. A positive min is capped at max
        // so coerceIn never gets an inverted range, which would throw. For example, min 500 and
        // max 300 give a lower bound of 300 and a target of 300.
        val pickerMin = if (min > 0) min.coerceAtMost(max) else 0
        val target = current.coerceIn(pickerMin, max)
        // Epoch seconds are widened to Long before multiplying, so the milliseconds value cannot
        // overflow Int.
        val calendar = Calendar.getInstance().apply { timeInMillis = target * 1000L }
        val dialog = DatePickerDialog(
            activity,
            Theme.getDayNightDateDialogAlertTheme(),
            { _, year, month, dayOfMonth ->
                // Start of day for "from", end of day for "to" - inclusive range.
                val picked = Calendar.getInstance().apply {
                    set(year, month, dayOfMonth, if (isFrom) 0 else 23, if (isFrom) 0 else 59, if (isFrom) 0 else 59)
                }
                // The picked time is converted back to epoch seconds, truncating the milliseconds,
                // before it reaches the presenter.
                onPicked((picked.timeInMillis / 1000L).toInt())
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // The picker's lower limit is set only for a positive min and uses the raw min, while the
        // upper limit is always applied.
        if (min > 0) {
            dialog.datePicker.minDate = min * 1000L
        }
        dialog.datePicker.maxDate = max * 1000L
        dialog.show()
    }

    /**
     * One spec per bucket row: which bucket it controls, plus the icon, title and subtitle
     * resources that render it.
     */
    private data class BucketSpec(
        val bucket: DeleteMessageBucket,
        @DrawableRes val icon: Int,
        @StringRes val title: Int,
        @StringRes val subtitle: Int
    )

    /**
     * Shared across all instances, so at most one sheet is registered at a time; a newly built
     * sheet replaces the previous registration.
     */
    companion object {
        // Weak so a dismissed sheet is not kept alive by this reference.
        @Volatile
        private var currentRef: WeakReference<DeleteOwnMessagesBottomSheet>? = null

        /**
         * Returns the last sheet whose view was built. The result is null after that sheet is
         * dismissed or garbage collected.
         */
        fun current(): DeleteOwnMessagesBottomSheet? = currentRef?.get()
    }
}
