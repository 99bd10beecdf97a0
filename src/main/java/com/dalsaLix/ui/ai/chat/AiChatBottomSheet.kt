/*
 * Shows an AI chat as a full-width bottom sheet on top of a parent ChatActivity, with a message
 * list, a small action bar (back and options buttons) and a ChatActivityEnterView used as the
 * composer. The presenter reached through chatActivity.aiPresenter pushes state in through
 * renderAiChatItems, the menu update methods and the show…Hint methods. User actions (send,
 * interrupt, menu picks, paste) go back to that presenter or to chatActivity.portMessageAction.
 * The inner RootView measures the list against the keyboard height, computes topOffset while the
 * sheet is shorter than the screen, and draws the popup scrim with the touched cell lifted above
 * it. The flags isMessageAnswerLoading, isChatHistoryLoading, hasResponse and isDismissConfirmed
 * decide how send, back and dismiss behave. Listeners added in onAttachedToWindow are removed in
 * onDetachedFromWindow.
 */
package com.dalsaLix.ui.ai.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.SpannableString
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.withTranslation
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.pxToDp
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.ai.chat.MenuItem.IconType
import com.dalsaLix.utils.dialogs.DialogUtils.createDialog
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.common.clearText
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.hideKeyboard
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.isLite
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.common.withAlpha
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import com.dalsaLix.utils.helper.DeepLinksHelper
import com.dalsaLix.utils.hints.HintsHelper

import java.lang.ref.WeakReference

import kotlin.math.max
import kotlin.math.min

import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ChatObject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.messenger.R.string
import org.telegram.tgnet.tl.TL_keyboard
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Cells.ChatActionCell
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView
import org.telegram.ui.Components.SizeNotifierFrameLayout
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.Components.UndoView
import org.telegram.ui.LaunchActivity

/**
 * Custom bottom sheet implementation for AI Chat.
 */
class AiChatBottomSheet private constructor(internal val chatActivity: ChatActivity) : BottomSheet(
    chatActivity.context, true
), KoinComponent {

    companion object {
        @JvmStatic
        fun newInstance(chatActivity: ChatActivity): AiChatBottomSheet {
            return AiChatBottomSheet(chatActivity)
        }
    }

    /**
     * The getters are lambdas, so the helper reads disabledMenuItemIds and checkedMenuItems at the
     * moment a menu is used, not the values present when it was built. While a popup is open, list
     * scrolling is stopped and disabled through chatLayoutManager. On dismiss, scrolling is turned
     * back on and the composer cursor may draw again.
     */
    private val popupMenuHelper: PopupMenuHelper by unsafeLazy {
        PopupMenuHelper(
            themeDelegate = parentThemeDelegate,
            bulletinFactory = customBulletinFactory,
            containerView = containerView,
            disabledMenuItemIdsGetter = { disabledMenuItemIds },
            checkedMenuItemsGetter = { checkedMenuItems },
            disabledMenuItemClickMessageGetter = {
                forkString(
                    if (isMessageAnswerLoading) {
                        // The toast for a disabled menu item depends on state: the "processing"
                        // text while an answer is being generated, and the "no message" text
                        // otherwise.
                        string.ai_chat_generation_processing_toast
                    } else {
                        string.ai_chat_no_message_toast
                    }
                )
            },
            onPopupWindowShowCallback = {
                chatListView.stopScroll()
                chatLayoutManager.scrollEnabled = false
            },
            onPopupWindowDismissCallback = {
                inputView.editField?.setAllowDrawCursor(true)
                chatLayoutManager.scrollEnabled = true
            }
        )
    }

    /**
     * Root view of the bottom sheet
     */
    private val rootView: RootView by unsafeLazy { createRootView() }

    /**
     * Custom action bar for AI Chat screen
     */
    private val customActionBar: ActionBar by unsafeLazy { ActionBar(context) }

    /**
     * Content shadow view at the top of the AI Chat screen
     */
    private val topShadow: View by unsafeLazy { createShadow() }

    /**
     * Background view under the chat list
     */
    private val underlay: FrameLayout by unsafeLazy { FrameLayout(context) }

    /**
     * Main RecyclerView for the chat messages
     */
    private val chatListView: AiChatRecyclerView by unsafeLazy { createListView() }

    /**
     * Vertical padding of the chat list view
     */
    private val chatVerticalPaddingPx by unsafeLazy { 16.dpToPx() }

    /**
     * Main input view for the AI Chat screen
     */
    private val inputView: ChatActivityEnterView by unsafeLazy { createInputView() }

    /**
     * Adapter for the chat list view
     */
    private val chatAdapter: SimpleChatAdapter by unsafeLazy { createAdapter() }

    /**
     * View that shows reply text if user replied on particular message in AI chat
     */
    private val replyInputTopView: ChatEnterReplyTopView by unsafeLazy { createEnterTopView() }

    /**
     * Undo view attached to the root view of the sheet
     */
    private val undoView: UndoView by unsafeLazy { createUndoView() }

    /**
     * Helper that is used for showing hints
     */
    private val hintsHelper by unsafeLazy {
        // Only AI_CHAT_SETTINGS gets the pair (0, 0). Every other hint gets status bar plus action
        // bar height as the first value and lastInputViewHeight as the second, so those hints
        // account for the header above and the composer below.
        HintsHelper(
            containerView = containerView,
            extraTopOffsetGetter = { topOffset },
            verticalOcclusionsGetter = { hintId ->
                if (hintId == IdFabric.Hint.AI_CHAT_SETTINGS) {
                    Pair(0, 0)
                } else {
                    Pair(
                        AndroidUtilities.statusBarHeight + customActionBar.measuredHeight,
                        lastInputViewHeight
                    )
                }
            }
        )
    }

    /**
     * Bulletins are attached to rootView with the parent chat's theme. They are used for the "code
     * copied" bulletin and the message-too-long error in this class.
     */
    private val customBulletinFactory: BulletinFactory by unsafeLazy {
        BulletinFactory.of(rootView, parentThemeDelegate)
    }

    /**
     * One instance is both passed into AiChatRecyclerView and set as its layoutManager. Its
     * scrollEnabled flag is toggled by the popup show and dismiss callbacks.
     */
    private val chatLayoutManager by unsafeLazy { ScrollControlLinearLayoutManager(context) }

    /**
     * Evaluated once, on first use. It decides whether the PASTE entry appears in message menus,
     * and it is handed to the adapter.
     */
    private val canSendParentChatMessage by unsafeLazy {
        ChatObject.canSendMessages(chatActivity.currentChat)
    }

    /**
     * Its subItems become the menu shown when an Action item is tapped. While it is null, taps on
     * Action items do nothing.
     */
    private var historyItem: MenuItem.Option? = null

    /**
     * Keeps a list of menu items for settings menu
     */
    private var menuItems: List<MenuItem> = emptyList()

    /**
     * Keeps currently checked items in the menu
     */
    private var checkedMenuItems: Map<String, String> = emptyMap()

    /**
     * Keeps currently disabled items in the menu
     */
    private var disabledMenuItemIds: List<String> = emptyList()

    /**
     * Keeps the id of the last message in the chat
     */
    private var lastMessageId: Int? = null

    /**
     * Theme delegate of the parent chat
     */
    private val parentThemeDelegate = chatActivity.themeDelegate

    /**
     * Indicates whether chat history is loading or not
     */
    private var isChatHistoryLoading = false

    /**
     * Indicates whether an answer is being generated or not
     */
    private var isMessageAnswerLoading = false

    /**
     * Indicates whether the chat has one or more AI responses or not
     */
    private var hasResponse = false

    /**
     * Indicates whether user confirmed dismissing the sheet or not
     */
    private var isDismissConfirmed = false

    /**
     * Indicates whether apply hint check has been performed or not
     */
    private var isApplyHintCheckPassed = false

    /**
     * Reference to the message cell that can be used for showing paste hint
     */
    private var applyResponseHintCellRef: WeakReference<ChatMessageCell>? = null

    /**
     * Last reported input view height. Used to avoid duplicate relayouts.
     */
    private var lastInputViewHeight = 0

    /**
     * Listener for adjusting the UI elements in a responsive way based on input view height changes; nullable to allow safe removal/re-registration on attach/detach
     */
    private var inputViewLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Listener for adjusting the top shadow responsively based on chat list scroll; nullable to allow safe removal/re-registration on attach/detach
     */
    private var chatScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * The offset of the [chatListView] from top
     */
    private var scrollOffsetY = 0

    /**
     * Animates the top shadow visibility depending on the scroll position of the [chatListView]
     */
    private var shadowAnimation: AnimatorSet? = null

    /**
     * Indicates whether layout requests are ignored or not
     */
    private var ignoreLayout = false

    /**
     * Width available for the chat items, in dp
     */
    private var itemWidth = 0f

    /**
     * Cached value of the soft keyboard height, if present
     */
    private var keyboardSize = 0

    /**
     * The offset of the content from the top when the sheet isn't full height
     */
    private var topOffset = 0

    /**
     * Touching inputView here builds it, and building it reads rootView. That in turn creates the
     * underlay, list, adapter, action bar and shadow. Only after that is the composer added to the
     * root, and the root installed as containerView.
     */
    init {
        smoothKeyboardAnimationEnabled = false

        // The reply bar is registered on the composer before it is attached. It is then shown and
        // hidden through showTopView and hideTopView in the reply flows.
        inputView.addTopView(replyInputTopView, 48)
        // The composer is full width with wrap-content height and bottom gravity.
        // RootView.onLayout therefore pins it to the bottom edge, regardless of topOffset.
        rootView.addView(inputView, LayoutHelper.createFrame(-1, -2f, Gravity.BOTTOM or Gravity.START))
        // BottomSheet hosts whatever containerView holds, so from here on the sheet shows
        // rootView.
        containerView = rootView
        setupColors()
        setupListeners()
    }

    /**
     * Wires the action bar buttons, the reply-bar close button and list item taps to their menus
     * and handlers.
     */
    private fun setupListeners() {

        // Each doOnLayout callback runs once, after the root's first layout, and then waits a
        // further 300 ms on the UI thread. This one posts ShowPage to AiChatEventObserver.
        rootView.doOnLayout { runOnUI(300) { AiChatEventObserver.onEvent(AiChatControllerEvent.ShowPage) } }
        // The shown page checks its settings hint, which the attach-history hint follows.
        rootView.doOnLayout { runOnUI(300) { CheckSettingsHintAction(this)() } }

        // Back goes through onBackPressed, so the leave confirmation also applies to the toolbar
        // arrow.
        customActionBar.setOnBackClickAction { onBackPressed() }

        // The options menu holds a single "ai_bot" entry, and mode0 opens the AI bot whatever id
        // it receives. The vertical offset is the status bar height minus keyboardSize, so it
        // shrinks while the keyboard is open.
        customActionBar.setOnOptionsClickAction { anchorView, x, y ->
            popupMenuHelper.showMenuWithSubmenus(
                anchorView = anchorView,
                x = x,
                y = y,
                items = listOf(MenuItem.Option(id = "ai_bot", title = forkString(string.ai_chat_menu_open_ai_bot), icon = IconType.DrawableResource(R.drawable.msg_bots))),
                mode0 = { chatActivity.openAiBot() },
                offsetY = AndroidUtilities.statusBarHeight - keyboardSize
            )
        }

        // Closing the reply bar clears the replying message on the composer and hides the bar.
        replyInputTopView.setOnCloseClickAction {
            inputView.apply {
                setReplyingMessageObject(null, null)
                hideTopView(true)
            }
        }

        // Taps are dispatched by item type. Action items open the history menu, Message items open
        // the per-message menu, and any other item type is ignored.
        chatListView.setOnItemClickListener { view, index, x, y ->
            when (val item = chatAdapter.getItem(index)) {
                is AiChatMessageItem.Action -> {
                    // historyItem is a mutable property, so it is copied into a local. That keeps
                    // the null check and its later use in the lambda on the same value.
                    val historyItem = this.historyItem
                    // Taps are ignored if the item is not clickable, if history is still loading,
                    // or if no history menu has been supplied.
                    if (!item.isClickable || isChatHistoryLoading || historyItem == null) return@setOnItemClickListener

                    // The attach-history hint points at this item, so it is hidden as soon as the
                    // user opens its menu.
                    hintsHelper.hideHintWithId(IdFabric.Hint.AI_CHAT_ATTACH_HISTORY)

                    // The history item's id is passed as the parent id with every sub-item pick,
                    // so onSettingItemClick can tell which group was changed.
                    popupMenuHelper.showMenuWithSubmenus(
                        anchorView = view,
                        x = x,
                        y = y,
                        items = historyItem.subItems,
                        mode0 = { onSettingItemClick(it, historyItem.id) },
                        offsetY = AndroidUtilities.statusBarHeight - keyboardSize
                    )
                }

                is AiChatMessageItem.Message -> {
                    // A message counts as last when getNextViewType returns -1 for its index. Only
                    // a last message can offer RETRY.
                    val isLastMessage = chatAdapter.getNextViewType(index) == -1
                    onChatMessageClick(view, x, y, item.messageObject, isLastMessage)
                }
                else -> Unit
            }
        }
    }

    /**
     * A tap outside the sheet is treated like back, so it can also show the leave confirmation.
     */
    override fun onDismissWithTouchOutside() {
        onBackPressed()
    }

    /**
     * Swipe-to-dismiss is disabled, so the sheet closes only through back, an outside tap, a
     * confirmed dialog or a paste.
     */
    override fun canDismissWithSwipe(): Boolean = false

    /**
     * fullWidth is set before super.show() so the sheet is shown at full width. The soft input
     * mode is set to ADJUST_PAN on the window after it is shown.
     */
    override fun show() {
        fullWidth = true
        super.show()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Closing needs confirmation only when at least one AI reply exists and the user has not
     * already confirmed. For example, an empty chat closes at once. A chat with an answer first
     * shows the leave dialog, and its positive button sets isDismissConfirmed and dismisses. Both
     * paths clear the parent's reopen flag.
     */
    override fun onBackPressed() {
        if (hasResponse && !isDismissConfirmed) {
            createDialog(
                context = context,
                model = DialogModel(
                    title = forkString(string.ai_chat_alert_leave_title),
                    message = forkString(string.ai_chat_alert_leave_message),
                    negativeButtonText = forkString(string.common_cancel),
                    positiveButtonText = forkString(string.common_leave)
                ),
                onSuccess = {
                    isDismissConfirmed = true
                    chatActivity.setShouldReopenAiChat(false)
                    dismiss()
                }
            ).apply {
                show()
                makeRedPositiveButton()
            }
        } else {
            chatActivity.setShouldReopenAiChat(false)
            // No reply exists, or the close was already confirmed, so BottomSheet's own back
            // handling closes the sheet.
            super.onBackPressed()
        }
    }

    /**
     * Undoes everything registered in onAttachedToWindow. Both listener fields are set back to
     * null so that a later attach registers fresh instances instead of skipping registration.
     */
    override fun onDetachedFromWindow() {
        hintsHelper.hideHint()
        popupMenuHelper.onParentDestroy()
        // Pairs with the Bulletin.addDelegate call in onAttachedToWindow.
        Bulletin.removeDelegate(rootView)

        inputViewLayoutListener?.let {
            inputView.viewTreeObserver.removeOnGlobalLayoutListener(it)
            inputViewLayoutListener = null
        }

        chatScrollListener?.let {
            chatListView.removeOnScrollListener(it)
            chatScrollListener = null
        }

        // Cancel and clear reference to the shadow animation
        shadowAnimation?.cancel()
        // Cleared after cancelling, so the animation listener's identity checks see no current
        // animation.
        shadowAnimation = null

        super.onDetachedFromWindow()
    }

    /**
     * Bulletins are offset from the bottom by the composer height plus topOffset, so they sit
     * above the composer even when the sheet is shorter than the screen. For example, a 150 px
     * composer with a 600 px topOffset gives 750.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Bulletin.addDelegate(
            rootView, object : Bulletin.Delegate {
                override fun getBottomOffset(tag: Int): Int {
                    return inputView.measuredHeight + topOffset
                }
            })

        // Keep a reference to the layout listener so it can be unregistered on detach
        if (inputViewLayoutListener == null) {
            // This fires on every layout pass of the composer's view tree.
            // updateChatListBottomPadding itself returns early when the height has not changed.
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                updateChatListBottomPadding()
            }
            inputView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            inputViewLayoutListener = listener
        }

        // Keep the scroll listener instance in a field so it can be unregistered on detach
        if (chatScrollListener == null) {
            // Every scroll step reruns updateLayout. That moves the action bar, underlay and
            // shadow with the first item, and repositions any visible hint.
            val listener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateLayout()
                }
            }
            chatListView.addOnScrollListener(listener)
            chatScrollListener = listener
        }
    }

    /**
     * The composer colors are mapped to the chat panel theme keys. The named strings are
     * ChatActivityEnterView fields for ThemeDescription to recolor. The last entry's delegate
     * rebinds every list item and reapplies setupColors when the theme changes.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        return arrayListOf(
            ThemeDescription(inputView, 0, null, Theme.getThemePaint("paintChatComposeBackground"), null, null, Theme.key_chat_messagePanelBackground),
            ThemeDescription(inputView, 0, null, null, arrayOf(Theme.chat_composeShadowDrawable), null, Theme.key_chat_messagePanelShadow),
            ThemeDescription(inputView, ThemeDescription.FLAG_TEXTCOLOR, arrayOf(ChatActivityEnterView::class.java), arrayOf("messageEditText"), Theme.key_chat_messagePanelText),
            ThemeDescription(inputView, ThemeDescription.FLAG_CURSORCOLOR, arrayOf(ChatActivityEnterView::class.java), arrayOf("messageEditText"), Theme.key_chat_messagePanelCursor),
            ThemeDescription(inputView, ThemeDescription.FLAG_HINTTEXTCOLOR, arrayOf(ChatActivityEnterView::class.java), arrayOf("messageEditText"), Theme.key_chat_messagePanelHint),
            ThemeDescription(inputView, ThemeDescription.FLAG_IMAGECOLOR, arrayOf(ChatActivityEnterView::class.java), arrayOf("sendButton"), Theme.key_chat_messagePanelSend),
            ThemeDescription(inputView, ThemeDescription.FLAG_USEBACKGROUNDDRAWABLE or ThemeDescription.FLAG_DRAWABLESELECTEDSTATE, arrayOf(ChatActivityEnterView::class.java), arrayOf("sendButton"), null, null, 24, null, Theme.key_chat_messagePanelSend),
            ThemeDescription(chatListView, ThemeDescription.FLAG_LISTGLOWCOLOR, ThemeDescription.ThemeDescriptionDelegate {
                chatAdapter.notifyDataSetChanged()
                setupColors()
            }, Theme.key_dialogScrollGlow)
        )
    }

    /**
     * Main state push from the presenter. It stores the last message id and the disabled menu ids,
     * syncs the composer's loading state, re-renders the list and scrolls when needed.
     */
    fun renderAiChatItems(
        items: List<AiChatMessageItem>, currentMessageId: Int, isMessageInProgress: Boolean,
        disabledMenuItemIds: List<String>,
    ) {
        // Mark the sheet once it has at least one inbound message
        if (!hasResponse) hasResponse = items.any { it is AiChatMessageItem.Message && !it.messageObject.isOut }
        // Compared against message ids when deciding whether RETRY and REGENERATE are offered.
        lastMessageId = currentMessageId
        this.disabledMenuItemIds = disabledMenuItemIds
        updateInputLoadingState(isMessageInProgress)
        // This is computed before renderItems because it compares the old adapter count with the
        // new list. Example: 4 shown and 5 incoming scrolls. 5 and 5 with the last message still
        // flicker-loading scrolls, to follow a streaming answer. 5 and 5 with a finished last
        // message does not scroll.
        val shouldScrollAfterRendering =
            chatAdapter.itemCount < items.size || chatAdapter.itemCount == items.size && (items.lastOrNull() as? AiChatMessageItem.Message)?.messageObject?.isFlickerLoading == true
        chatAdapter.renderItems(items)
        // The scroll is posted so it runs after the adapter update has been applied. Its target is
        // the adapter's item count after rendering.
        if (shouldScrollAfterRendering) chatListView.post { chatListView.smoothScrollToPosition(chatAdapter.itemCount) }
    }

    /**
     * The composer is configured not to clear after sending, so this method is the only place the
     * text gets emptied.
     */
    fun clearTextInput() {
        inputView.messageEditText?.clearText()
    }

    /**
     * The positive button resends through the presenter, using exactly the text, prompt and
     * message passed in.
     */
    fun showAiChatSendAfterFailConfirmationDialog(text: String, prompt: AiChatPrompt, messageObject: MessageObject?) {
        createDialog(
            context = context,
            model = DialogModel(
                title = forkString(string.ai_chat_alert_send_after_error_title),
                message = forkString(string.ai_chat_alert_send_after_error_message),
                negativeButtonText = forkString(string.common_cancel),
                positiveButtonText = forkString(string.common_send)
            ),
            onSuccess = {
                chatActivity.aiPresenter.sendAiChatMessageAfterFail(text, prompt, messageObject)
            }
        ).apply {
            show()
            makeRedPositiveButton()
        }
    }

    /**
     * Only stores the data. The settings and history menus read these fields the next time they
     * are opened.
     */
    fun updateAiChatMenuItems(items: List<MenuItem>, historyItem: MenuItem.Option?) {
        this.menuItems = items
        this.historyItem = historyItem
    }

    fun updateCheckedMenuItems(items: Map<String, String>) {
        checkedMenuItems = items
    }

    /**
     * While this is true, history menu taps are ignored and sending asks for confirmation first.
     */
    fun updateChatHistoryLoadingState(isChatHistoryLoading: Boolean) {
        this.isChatHistoryLoading = isChatHistoryLoading
    }

    /**
     * The hint is anchored to the composer's settings button and placed above it (isUnderView =
     * false). Its trailing callback asks the presenter to check the attach-history hint, but only
     * for chats that allow forwarding and have no AI reply yet.
     */
    fun showAiChatSettingsHint() {
        hintsHelper.showHint(
            hintId = IdFabric.Hint.AI_CHAT_SETTINGS, anchorView = inputView.customStartButton,
            text = forkString(string.ai_chat_input_tooltip),
            isUnderView = false, joint = 0.1f
        ) {
            if (!isNoForwardsChat() && !hasResponse) {
                chatActivity.aiPresenter.checkAiChatAttachHistoryHint()
            }
        }

        // Reported right after showHint is called, without waiting for the trailing callback.
        chatActivity.aiPresenter.onAiChatSettingsHintShown()
    }

    /**
     * Anchored to the first visible list child. If the list has no children yet, it returns before
     * showing anything and before notifying the presenter.
     */
    fun showAiChatAttachHistoryHint() {
        val anchorView = chatListView.getChildAt(0) ?: return
        hintsHelper.showHint(
            hintId = IdFabric.Hint.AI_CHAT_ATTACH_HISTORY, anchorView = anchorView,
            text = forkString(string.ai_chat_history_tooltip), isUnderView = true,
            joint = 0.5f
        )

        chatActivity.aiPresenter.onAiChatAttachHistoryHintShown()
    }

    /**
     * Uses the cell captured by checkAiChatApplyResponseHint. The reference is cleared before
     * showing, so one capture yields at most one hint. A collected or missing cell shows nothing
     * and does not notify the presenter.
     */
    fun showAiChatApplyResponseHint() {
        applyResponseHintCellRef?.get()?.let {
            applyResponseHintCellRef = null
            // The hint is shifted right by 16 dp plus the cell's sideButtonStartX, and up by 8 dp,
            // so it lines up with the cell's side button.
            hintsHelper.showHint(
                hintId = IdFabric.Hint.AI_CHAT_APPLY_RESPONSE, anchorView = it,
                text = forkString(string.ai_chat_paste_tooltip), isUnderView = true,
                joint = 0.95f,
                extraX = 16.dpToPx().plus(it.sideButtonStartX.toInt()),
                extraY = -8.dpToPx()
            )

            chatActivity.aiPresenter.onAiChatApplyResponseHintShown()
        }
    }

    /**
     * Returns [undoView] positioned above the input view
     */
    fun getUndoViewWithPositionUpdate(): UndoView {
        // The translation is refreshed on every call, so the undo view clears the composer's
        // current height.
        undoView.setAdditionalTranslationY(lastInputViewHeight.toFloat())
        return undoView
    }

    private fun isNoForwardsChat() = chatActivity.isPeerNoForwards

    /**
     * The list's bottom padding becomes the composer height plus the 16 dp list padding.
     * clipToPadding is off, so messages can scroll under the composer. Example: a 150 px composer
     * with 48 px of padding gives 198 px.
     */
    private fun updateChatListBottomPadding() {
        val chatVerticalPaddingPx = chatVerticalPaddingPx
        val measuredHeight = inputView.measuredHeight
        if (measuredHeight == lastInputViewHeight) return // Avoid unnecessary layout work if the height hasn't changed
        lastInputViewHeight = measuredHeight
        chatListView.setPadding(
            chatListView.paddingLeft, chatListView.paddingTop,
            chatListView.paddingRight, lastInputViewHeight + chatVerticalPaddingPx
        )
    }

    /**
     * Builds the composer. It falls back to LaunchActivity.instance when the parent has no
     * activity, and uses rootView as its size-notifier parent.
     */
    private fun createInputView(): ChatActivityEnterView {
        val inputView = ChatActivityEnterView(
            chatActivity.parentActivity ?: LaunchActivity.instance,
            rootView,
            null,
            false
        )
        inputView.apply {
            setDelegate(object : SimpleChatEnterViewDelegate() {
                // The settings button opens the menu built from menuItems. Sub-item picks go to
                // onSettingItemClick with their parent id. Unlike the other menus, the offset here
                // does not subtract keyboardSize.
                override fun onCustomStartButtonClick() {
                    hintsHelper.hideHintWithId(IdFabric.Hint.AI_CHAT_SETTINGS)
                    popupMenuHelper.showMenuWithSubmenus(
                        anchorView = customStartButton,
                        x = customStartButton.width / 2f,
                        y = 0f,
                        items = menuItems,
                        mode1 = ::onSettingItemClick,
                        offsetY = AndroidUtilities.statusBarHeight
                    )
                }

                // Only the text and the composer's current replying message are used. The
                // remaining send parameters are ignored.
                override fun onMessageSend(p0: CharSequence?, p1: Boolean, p2: Int, p3: Int, p4: Long) {
                    onSendMessageClick(p0, replyingMessageObject)
                }

                // The loading state is re-applied on every text change, so the button keeps the
                // interrupt icon while an answer is being generated.
                override fun onTextChanged(p0: CharSequence?, p1: Boolean, p2: Boolean) {
                    setAiChatLoading(isMessageAnswerLoading, R.drawable.fork_ic_ai_chat_interrupt)
                }
            })

            allowBlur = false
            isFocusable = false
            markAsForkInput()
            setAllowStickersAndGifs(false, false, false, false)
            setClearInputAfterSending(false)
            setCustomStartButtonImageRes(R.drawable.msg_photo_settings)
            setForceShowSendButton(true, true)
            setOverrideHint(forkString(string.ai_chat_input_hint))
            setNoDelayWhenSending(true)
            setShowCustomStartButton(true)
            setPadding(/* left = */ 0, /* top = */ 0, /* right = */ 0, /* bottom = */ 0)

            updateRecordButton(null, null)
            // The composer's built-in send button is hidden and cannot be long-pressed.
            sendButtonInternal.apply {
                isLongClickable = false
                gone()
            }

            messageEditText?.let { editText ->
                editText.filters = arrayOf(InputFilter.LengthFilter(4096))
                // On focus, the work is posted so it runs after the focus change. It re-lays out
                // the sheet and asks the parent activity to switch to adjust-resize.
                editText.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        editText.post {
                            containerView.requestLayout()
                            AndroidUtilities.requestAdjustResize(chatActivity.parentActivity, chatActivity.classGuid)
                        }
                    }
                }
                // When the field attaches and is an EditTextBoldCursor, it is given this dialog's
                // decor view as its window view. Detaching needs no action.
                editText.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        (v as? EditTextBoldCursor)?.let {
                            window?.decorView?.let { decor -> it.setWindowView(decor) }
                        }
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
        }
        return inputView
    }

    /**
     * Children draw in the order they are added: underlay, list, action bar, then shadow. The
     * composer and undo view are appended later. The underlay, list and shadow start 40 dp down,
     * which is the action bar's height.
     */
    private fun createRootView(): RootView {
        return RootView().apply {
            setBackgroundColor(Color.TRANSPARENT)
            addView(underlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, -1f, Gravity.TOP, 0f, 40f, 0f, 0f))
            addView(chatListView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, -1f, Gravity.TOP, 0f, 40f, 0f, 0f))
            addView(customActionBar, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 40f, Gravity.TOP))
            addView(topShadow, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.getShadowHeight()
                .toFloat(), Gravity.TOP, 0f, 40f, 0f, 0f))
        }
    }

    /**
     * Every cell drawn by the list is passed to checkAiChatApplyResponseHint. That method acts
     * only on its first call.
     */
    private fun createListView() = AiChatRecyclerView(
        context = context,
        layoutManager = chatLayoutManager,
        parentThemeDelegate = parentThemeDelegate,
        preDrawAction = { view ->
            checkAiChatApplyResponseHint(view as ChatMessageCell)
        }

    ).apply {
        layoutManager = chatLayoutManager
        adapter = chatAdapter
        // With clipToPadding off, items stay visible in the top and bottom padding areas that
        // onMeasure and updateChatListBottomPadding set.
        clipToPadding = false
        isEnabled = true
        setNestedScrollingEnabled(false)
        isVerticalScrollBarEnabled = false
        useLayoutPositionOnClick = true
        overScrollMode = View.OVER_SCROLL_NEVER
        setDisableHighlightState(true)
        setHideIfEmpty(false)
        setInstantClick(true)
        tag = 1
    }

    private fun createEnterTopView() = ChatEnterReplyTopView(context)

    /**
     * The undo view is added to the root on first access, pinned to the bottom with 8 dp side and
     * bottom margins. getUndoViewWithPositionUpdate lifts it above the composer.
     */
    private fun createUndoView(): UndoView {
        val undoView = UndoView(context, null, false, parentThemeDelegate)
        rootView.addView(
            undoView,
            LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT, -2f,
                Gravity.BOTTOM, 8f, 0f, 8f, 8f
            )
        )
        return undoView
    }

    /**
     * The shadow starts gone, with tag 1. runShadowAnimation reads a non-null tag as "hidden", so
     * the first show request animates it in.
     */
    private fun createShadow(): View {
        return View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.BLACK.withAlpha(0.1f), Color.TRANSPARENT)
            )
            gone()
            tag = 1
        }
    }

    /**
     * The side apply button pastes with the SIDE_BUTTON analytics source. The same paste path is
     * used by the context menu with a different source.
     */
    private fun createAdapter() = SimpleChatAdapter(
        canSendParentChatMessage = canSendParentChatMessage,
        onApplyClickCallback = { text ->
            pasteAiResponseToChatInputField(
                text = text,
                source = AnalyticsEvent.AiAskAiAlertResponsePasted.Source.SIDE_BUTTON
            )
        },
        onInlineButtonClickCallback = ::onInlineButtonClick,
        onCopyCodeClickCallback = ::onCopyCodeClick,
        onMessageUrlClickCallback = ::onMessageUrlClick,
        onAiAvatarClickCallback = { chatActivity.openAiBot() }
    )

    /**
     * The sheet, the underlay and the action bar all use the dialog background color. This runs at
     * init and again from the theme delegate.
     */
    private fun setupColors() {
        val backgroundColor = Theme.key_dialogBackground.toThemedColor()
        setBackgroundColor(backgroundColor)
        customActionBar.updateColors()
        underlay.setBackgroundColor(backgroundColor)
        replyInputTopView.updateColors()
        inputView.setCustomStartButtonImageColor(Theme.key_chat_messagePanelIcons.toThemedColor())
    }

    /**
     * Inline keyboard buttons open their URL through the deep-link helper, on
     * LaunchActivity.instance rather than on this dialog.
     */
    private fun onInlineButtonClick(button: TL_keyboard.KeyboardButtonProto) {
        DeepLinksHelper.handleDeepLink(LaunchActivity.instance, Uri.parse(button.url))
    }

    /**
     * Fills the reply bar with the message, marks it as the composer's replying message and shows
     * the bar. The message is later passed along by onMessageSend.
     */
    internal fun onMessageReplyClick(messageObject: MessageObject) {
        replyInputTopView.setReplyToMessage(messageObject)

        inputView.apply {
            setReplyingMessageObject(messageObject, null)
            showTopView(true, true)
        }
    }

    private fun onMessageUrlClick(cell: ChatMessageCell?, span: CharacterStyle?, longPress: Boolean) {
        chatActivity.didPressMessageUrl(span, longPress, cell?.messageObject, cell)
    }

    /**
     * Copies the code to the clipboard first, then confirms with a copy bulletin inside the sheet.
     */
    private fun onCopyCodeClick(text: CharSequence) {
        AndroidUtilities.addToClipboard(text)
        customBulletinFactory.createCopyBulletin(string.CodeCopied.telegramString()).show()
    }

    // If the AI chat is currently generating a message, clicking the send/interrupt button will interrupt it instead of sending a new one
    private fun onSendMessageClick(text: CharSequence?, replyMessage: MessageObject?) {
        // An interrupt clears the loading state here straight away instead of waiting for the
        // presenter to report it.
        if (isMessageAnswerLoading) {
            chatActivity.aiPresenter.interruptLastAiChatAnswer()
            updateInputLoadingState(isLoading = false)
        } else {
            // A null text does nothing. While history is still loading, sending first asks for
            // confirmation. Otherwise the message is sent at once.
            text?.let {
                if (isChatHistoryLoading) {
                    createDialog(
                        context = context,
                        model = DialogModel(
                            title = forkString(string.ai_chat_alert_history_not_loaded_title),
                            message = forkString(string.ai_chat_alert_history_not_loaded_message),
                            negativeButtonText = forkString(string.common_cancel),
                            positiveButtonText = forkString(string.common_send)
                        ),
                        onSuccess = { sendMessage(it, replyMessage) }
                    ).apply {
                        show()
                        makeRedPositiveButton()
                    }
                } else {
                    sendMessage(it, replyMessage)
                }
            }
        }
    }

    /**
     * The replying message is cleared on the composer, but the caller's replyMessage still travels
     * with this send.
     */
    private fun sendMessage(text: CharSequence, replyMessage: MessageObject?) {
        inputView.setReplyingMessageObject(null, null)
        AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertSendMessage)
        chatActivity.aiPresenter.sendAiChatTextMessage(text.toString(), replyMessage)
    }

    /**
     * Which entries the menu offers depends on the message, and isOut is checked first. Outgoing:
     * reply, copy. Send error: copy, plus retry only if it is last and matches lastMessageId.
     * Still loading: no menu. AI answer: reply, copy, paste if the parent chat allows sending,
     * regenerate only for the latest message, translate, forward.
     */
    private fun onChatMessageClick(
        view: View, x: Float, y: Float, message: MessageObject,
        isLastMessage: Boolean,
    ) {
        val primaryItems = when {
            message.isOut -> listOf(ChatMessageMenuItemType.REPLY, ChatMessageMenuItemType.COPY)
            message.isSendError -> listOfNotNull(
                ChatMessageMenuItemType.COPY,
                ChatMessageMenuItemType.RETRY.takeIf {
                    isLastMessage && lastMessageId == message.id
                }
            )
            message.isFlickerLoading -> null
            else -> listOfNotNull(
                ChatMessageMenuItemType.REPLY,
                ChatMessageMenuItemType.COPY,
                ChatMessageMenuItemType.PASTE.takeIf { canSendParentChatMessage },
                ChatMessageMenuItemType.REGENERATE.takeIf { lastMessageId == message.id },
                ChatMessageMenuItemType.TRANSLATE,
                ChatMessageMenuItemType.FORWARD
            )
        }?.map { type ->
            val option = MenuItem.Option(
                id = type.name,
                title = type.text,
                icon = IconType.DrawableResource(type.iconResId)
            )
            // Only FORWARD gets sub-items, one for every ChatMessageForwardMenuItemType entry, in
            // declaration order.
            if (type != ChatMessageMenuItemType.FORWARD) option else option.copy(
                subItems = ChatMessageForwardMenuItemType.entries.map {
                    MenuItem.Option(
                        id = it.name,
                        title = it.text,
                        icon = IconType.DrawableResource(it.iconResId)
                    )
                }
            )
        }

        if (primaryItems != null) {
            // Both kinds of pick run 300 ms later on the UI thread. Sub-item picks are handled
            // only when their parent is FORWARD.
            popupMenuHelper.showMenuWithSubmenus(
                anchorView = view,
                x = x,
                y = y,
                items = primaryItems,
                mode0 = { id -> runOnUI(300) { onChatMessageMenuItemClick(id, message) } },
                mode1 = { subItemId, parentId ->
                    runOnUI(300) {
                        if (parentId == ChatMessageMenuItemType.FORWARD.name) {
                            onChatMessageForwardMenuItemClick(subItemId, message)
                        }
                    }
                },
                offsetY = AndroidUtilities.statusBarHeight - keyboardSize
            )
        }
    }

    /**
     * The id is mapped back to its enum by name. Ids that match no entry, and entries without a
     * branch, are ignored.
     */
    private fun onChatMessageMenuItemClick(id: String, message: MessageObject) {
        when (ChatMessageMenuItemType.entries.firstOrNull { it.name == id }) {
            ChatMessageMenuItemType.REPLY -> onMessageReplyClick(message)
            ChatMessageMenuItemType.COPY -> {
                // Copy is handed to the parent chat as portMessageAction action code 3.
                chatActivity.portMessageAction(message, 3)
            }
            ChatMessageMenuItemType.RETRY -> {
                chatActivity.aiPresenter.retryLastAiChatPrompt()
            }

            ChatMessageMenuItemType.PASTE -> {
                pasteAiResponseToChatInputField(
                    text = message.messageText,
                    source = AnalyticsEvent.AiAskAiAlertResponsePasted.Source.CONTEXT_MENU
                )
            }

            ChatMessageMenuItemType.REGENERATE -> {
                chatActivity.aiPresenter.reGenerateLastAiChatAnswer()
            }

            // Opens the translate alert for the message text, as INCOMING with no source language.
            // It is set to dismiss on close.
            ChatMessageMenuItemType.TRANSLATE -> {
                TranslateAlert2.showAlert(
                    context,
                    chatActivity,
                    "",
                    message.messageText,
                    TranslationArgs(
                        translationType = DialogTranslationType.INCOMING,
                        textToTranslate = message.messageText.toString(),
                        fromLang = null,
                        dismissOnClose = true
                    ),
                    null,
                    false,
                    false
                )
            }

            else -> Unit
        }
    }

    // Forward and cloud forward are guarded by the message length check
    private fun onChatMessageForwardMenuItemClick(id: String, message: MessageObject) {
        // Both forward variants go through the length check. SHARE does not.
        when (ChatMessageForwardMenuItemType.entries.firstOrNull { it.name == id }) {
            ChatMessageForwardMenuItemType.FORWARD -> {
                runWithMessageLengthCheck(message) {
                    chatActivity.portMessageAction(message, 2)
                }
            }
            ChatMessageForwardMenuItemType.FORWARD_CLOUD -> {
                runWithMessageLengthCheck(message) {
                    chatActivity.portMessageAction(message, IdFabric.Menu.MESSAGE_FORWARD_CLOUD)
                }
            }

            ChatMessageForwardMenuItemType.SHARE -> {
                chatActivity.portMessageAction(message, IdFabric.Menu.SHARE)
            }
            else -> Unit
        }
    }

    /**
     * Settings picks go to the presenter unchanged, together with the id of the group they belong
     * to.
     */
    private fun onSettingItemClick(id: String, parentId: String) {
        chatActivity.aiPresenter.onAiChatSettingItemClick(id, parentId)
    }

    /**
     * Texts longer than 4096 characters do not run the callback. They show an error bulletin whose
     * Copy action runs portMessageAction with code 3, the same code the COPY entry uses. For
     * example, 5000 characters gets the bulletin, and exactly 4096 runs the callback.
     */
    private fun runWithMessageLengthCheck(message: MessageObject, callback: () -> Unit) {
        if (message.messageText.length > 4096) {
            customBulletinFactory.createSimpleBulletin(
                R.raw.error,
                forkString(string.ai_chat_send_message_too_long),
                string.Copy.telegramString()
            ) {
                chatActivity.portMessageAction(message, 3)
            }.show()
        } else {
            callback.invoke()
        }
    }

    /**
     * Puts the text into the parent chat's composer and closes the sheet. The reopen flag is
     * cleared so the sheet does not come back, and the apply hint is hidden.
     */
    private fun pasteAiResponseToChatInputField(
        text: CharSequence,
        source: AnalyticsEvent.AiAskAiAlertResponsePasted.Source,
    ) {
        AnalyticsManager.trackEvent(AnalyticsEvent.AiAskAiAlertResponsePasted(source))
        hintsHelper.hideHintWithId(IdFabric.Hint.AI_CHAT_APPLY_RESPONSE)
        isDismissConfirmed = true // Skip onBackPressed() dialog
        chatActivity.chatActivityEnterView.setFieldText(text)
        chatActivity.setShouldReopenAiChat(false)
        dismiss()
    }

    /**
     * Keeps the flag and the composer's interrupt/send appearance in step. The flag is also read
     * by send, text change and the disabled-item toast.
     */
    private fun updateInputLoadingState(isLoading: Boolean) {
        isMessageAnswerLoading = isLoading
        inputView.setAiChatLoading(isMessageAnswerLoading, R.drawable.fork_ic_ai_chat_interrupt)
    }

    /**
     * Derives the header offset from the first visible item. Example: its top is 100 px with 48 px
     * list padding, so top is 52. If that item is adapter position 0, the header moves down 52 px
     * and the shadow hides. Any other case pins the header at 0 and shows the shadow. An empty
     * list uses the list's paddingTop.
     */
    private fun updateLayout() {
        hintsHelper.updateHintPosition()

        if (chatListView.childCount <= 0) {
            setScrollOffsetY(chatListView.paddingTop)
            return
        }
        val childAt = chatListView.getChildAt(0)
        val chatListHolder: RecyclerListView.Holder? = chatListView.findContainingViewHolder(childAt) as RecyclerListView.Holder?
        var top = childAt.top - chatVerticalPaddingPx
        if (top > 0 && chatListHolder != null && chatListHolder.adapterPosition == 0) {
            runShadowAnimation(show = false)
        } else {
            top = 0
            runShadowAnimation(show = true)
        }
        if (scrollOffsetY != top) {
            setScrollOffsetY(top)
        }
    }

    /**
     * The underlay, action bar and shadow move together by the same offset. The list's top glow is
     * shifted to match, and the container is redrawn.
     */
    private fun setScrollOffsetY(offsetY: Int) {
        scrollOffsetY = offsetY
        chatListView.setTopGlowOffset(scrollOffsetY)
        underlay.translationY = scrollOffsetY.toFloat()
        customActionBar.translationY = scrollOffsetY.toFloat()
        topShadow.translationY = scrollOffsetY.toFloat()
        containerView.invalidate()
    }

    /**
     * Runs only once for each sheet instance, because the flag is never reset. It keeps a weak
     * reference to the first drawn cell as the future anchor and asks the presenter whether the
     * hint is due.
     */
    private fun checkAiChatApplyResponseHint(cell: ChatMessageCell) {
        if (isApplyHintCheckPassed) return
        isApplyHintCheckPassed = true
        applyResponseHintCellRef = WeakReference(cell)
        chatActivity.aiPresenter.checkAiChatApplyResponseHint()
    }

    /**
     * A null tag means the shadow is shown or showing, and 1 means hidden or hiding. Requests that
     * match the current state are ignored. Showing makes the view visible and then fades it in
     * over 150 ms. Hiding fades it out and makes it invisible only when that fade completes.
     */
    private fun runShadowAnimation(show: Boolean) {
        if (show && topShadow.tag != null || !show && topShadow.tag == null) {
            topShadow.tag = if (show) null else 1
            if (show) {
                topShadow.visible()
            }
            shadowAnimation?.cancel()
            shadowAnimation = AnimatorSet().also { animatorSet ->
                animatorSet.playTogether(ObjectAnimator.ofFloat(topShadow, View.ALPHA, if (show) 1f else 0f))
                animatorSet.duration = 150
                animatorSet.addListener(object : AnimatorListenerAdapter() {
                    // The identity check means a superseded animator ending or cancelling cannot
                    // hide the shadow or clear the newer animation.
                    override fun onAnimationEnd(animation: Animator) {
                        shadowAnimation?.let {
                            if (it == animation) {
                                if (!show) {
                                    topShadow.invisible()
                                }
                                shadowAnimation = null
                            }
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        shadowAnimation?.let {
                            if (it == animation) {
                                shadowAnimation = null
                            }
                        }
                    }
                })
                animatorSet.start()
            }
        }
    }

    inner class RootView : SizeNotifierFrameLayout(context) {

        private var lastNotifyWidth = 0
        private var fullHeight = false
        /**
         * Started and stopped together with this view's window attachment.
         */
        private val keyboardVisibilityDetector = KeyboardVisibilityDetector(
            rootView = this,
            delegate = RootViewKeyboardDelegate(this)
        )

        init {
            setWillNotDraw(false)
            setHorizontalPadding(backgroundPaddingLeft.pxToDp())
        }

        /**
         * Children are clipped to the area below the status bar padding, allowing 50 dp beyond the
         * bottom. The scrim is then painted between the action bar bottom, including its
         * translation, and 1 dp below the composer top. Its alpha is 255 × scrimPaintAlpha ×
         * scrimViewAlpha, so 0.5 × 1 gives 127.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.save()
            canvas.clipRect(0, paddingTop, measuredWidth, measuredHeight + 50.dpToPx())
            super.dispatchDraw(canvas)
            canvas.restore()
            popupMenuHelper.let { popupMenuHelper ->
                popupMenuHelper.scrimPaint.alpha = (255 * popupMenuHelper.scrimPaintAlpha * popupMenuHelper.scrimViewAlpha).toInt()
                canvas.drawRect(
                    Rect(
                        /* left = */ 0,
                        /* top = */ customActionBar.bottom + customActionBar.translationY.toInt(),
                        /* right = */ measuredWidth,
                        /* bottom = */ inputView.top + 1.dpToPx()
                    ), popupMenuHelper.scrimPaint
                )
                // Hints are suspended whenever a scrim view exists and resumed otherwise.
                hintsHelper.suspendHint(popupMenuHelper.scrimView != null)
            }

            // The touched cell is drawn again on top of the scrim, so it stays lit while its popup
            // is open.
            if (popupMenuHelper.scrimView != null) {
                for (view in chatListView.children) {
                    var cell: ChatMessageCell? = null
                    var actionCell: ChatActionCell? = null

                    if (view is ChatMessageCell) {
                        cell = view
                    } else if (view is ChatActionCell) {
                        actionCell = view
                    }
                    if (view == popupMenuHelper.scrimView && view.getAlpha() != 0f) {
                        cell?.let {
                            // Keeps redrawing while the cell's photo animates, because this copy
                            // is drawn outside the list.
                            if (it.photoImage.isAnimationRunning) {
                                invalidate()
                            }
                        }

                        // The drawn area starts as the list's bounds, cut off at the composer top.
                        // Unless the cell is animating its background bounds, it is narrowed to
                        // the cell's own rectangle.
                        var l = chatListView.left.toFloat()
                        var t = chatListView.top.toFloat()
                        var r = chatListView.right.toFloat()
                        var b = inputView.top.toFloat()

                        if (cell == null || !cell.transitionParams.animateBackgroundBoundsInner) {
                            l = max(l, chatListView.left + view.x)
                            t = max(t, chatListView.y + view.y)
                            r = min(r, chatListView.left + view.x + view.measuredWidth)
                            b = min(b, chatListView.y + view.y + view.measuredHeight)
                        }

                        // If nothing of the cell lies above the composer, it is skipped.
                        if (t >= b) continue

                        // A partly transparent cell is drawn into an alpha layer, so the whole
                        // copy fades evenly.
                        if (view.getAlpha() == 1f) {
                            canvas.save()
                        } else {
                            canvas.saveLayerAlpha(l, t, r, b, (255 * view.getAlpha()).toInt())
                        }

                        // Set only while the cell is drawn here and reset right after restore.
                        if (cell != null) {
                            cell.setInvalidatesParent(true)
                        } else if (actionCell != null) {
                            actionCell.setInvalidatesParent(true)
                        }

                        canvas.clipRect(l, t, r, b)
                        // Moves to the cell's position and applies its scale about its center, so
                        // the copy matches the on-screen cell.
                        canvas.translate(chatListView.left + view.x, chatListView.y + view.y)
                        canvas.scale(view.getScaleX(), view.getScaleY(), view.getMeasuredWidth() / 2f, view.getMeasuredHeight() / 2f)

                        if (cell != null && cell.drawBackgroundInParent()) {
                            canvas.withTranslation(0f, cell.paddingTop.toFloat()) {
                                cell.drawBackgroundInternal(canvas, true)
                            }
                        }

                        view.draw(canvas)

                        if (cell != null && cell.hasOutboundsContent()) {
                            canvas.withTranslation(0f, cell.paddingTop.toFloat()) {
                                cell.drawOutboundsContent(canvas)
                            }
                        }

                        actionCell?.drawOutboundsContent(canvas)
                        canvas.restore()

                        if (cell != null) {
                            cell.setInvalidatesParent(false)
                        } else if (actionCell != null) {
                            actionCell.setInvalidatesParent(false)
                        }
                    }
                }
            }
        }

        /**
         * Draws the sheet background from 24 dp above the action bar to 60 dp plus
         * backgroundPaddingTop below the bottom. When the sheet is full height and the action bar
         * reaches the status bar, the background starts at -backgroundPaddingTop so it covers the
         * status bar. The status bar icons follow the background's lightness on every draw.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.withTranslation(0f, 0f) {
                val top = customActionBar.top + customActionBar.translationY.toInt() - 24
                    .dpToPx()
                val bottom = measuredHeight + 60
                    .dpToPx() + backgroundPaddingTop

                shadowDrawable.setBounds(
                    0, if (fullHeight && top <= AndroidUtilities.statusBarHeight) -backgroundPaddingTop else top,
                    measuredWidth, bottom
                )
                shadowDrawable.draw(canvas)

                val backgroundColor = Theme.key_dialogBackground.toThemedColor()
                AndroidUtilities.setLightStatusBar(this@AiChatBottomSheet.window, backgroundColor.isLite())
            }
        }

        /**
         * Example at 3x density: height 2000, no keyboard, composer 150, 40 dp = 120,
         * backgroundPaddingTop 30, status bar 75. Padding is 375 and the target is 1333. A 400 px
         * list is stretched to 958, so it is not full height and topOffset = 2000 − 1333 = 667. A
         * list capped at 1625 is full height, gets a top padding of 2000 − 1333 + 48 = 715, and
         * topOffset 0.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val heightSize = if (layoutParams.height > 0) layoutParams.height else MeasureSpec.getSize(heightMeasureSpec)
            // The padding change is made while ignoreLayout is set, so it does not trigger another
            // layout request during measure.
            ignoreLayout = true
            setPadding(paddingLeft, AndroidUtilities.statusBarHeight, paddingRight, paddingBottom)
            ignoreLayout = false
            // Item width is the measured width in dp minus 12, which matches the 6 units of
            // horizontal padding on each side.
            itemWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat().pxToDp() - 12
            setHorizontalPadding(6)
            // The composer is measured with an unspecified height, so it reports its natural
            // height for the padding sum.
            inputView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val inputHeight = inputView.measuredHeight
            keyboardSize = measureKeyboardHeight()
            val height = heightSize - max(keyboardSize, 0)
            val desiredHeight = heightSize * 2 / 3

            val padding = 40.dpToPx() + inputHeight + backgroundPaddingTop + AndroidUtilities.statusBarHeight
            val childMeasureSpec = MeasureSpec.makeMeasureSpec(height - padding, MeasureSpec.AT_MOST)
            chatListView.measure(widthMeasureSpec, childMeasureSpec)
            val listViewHeight = chatListView.measuredHeight
            val targetListViewHeight = max(desiredHeight - padding, listViewHeight)
            if (targetListViewHeight != listViewHeight) {
                chatListView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetListViewHeight, MeasureSpec.EXACTLY))
            }
            fullHeight = if (keyboardSize > 0) {
                padding + chatListView.measuredHeight >= height
            } else {
                padding + listViewHeight >= heightSize
            }
            var additionalHeight = 0
            // The list gets top padding whenever its content fills the space above the keyboard or
            // composer. That pushes the first items down to where the two-thirds sheet would
            // start.
            if (keyboardSize > 0 && padding + chatListView.measuredHeight >= height || padding + listViewHeight >= height) {
                additionalHeight = height - desiredHeight + chatVerticalPaddingPx
            }

            if (chatListView.paddingTop != additionalHeight) {
                ignoreLayout = true
                chatListView.setPadding(chatListView.paddingLeft, additionalHeight, chatListView.paddingRight, chatListView.paddingBottom)
                ignoreLayout = false
            }
            topOffset = if (!fullHeight) height - (padding + chatListView.measuredHeight) else 0
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }

        /**
         * A width change rebinds every item. A keyboard height change stores the new value,
         * requests a new layout and returns without placing children, so measurement reruns with
         * it. Otherwise children are placed by gravity: top-gravity children are shifted by
         * topOffset, and bottom-gravity ones are pinned to the bottom.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val newRight = r - l
            if (lastNotifyWidth != newRight) {
                lastNotifyWidth = newRight
                chatAdapter.notifyDataSetChanged()
            }
            val newKeyboardSize = measureKeyboardHeight()
            if (keyboardSize != newKeyboardSize) {
                keyboardSize = newKeyboardSize
                requestLayout()
                return
            }
            children.forEach { child ->
                if (child.visibility == GONE) return@forEach

                val lp = child.layoutParams as FrameLayout.LayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight
                var gravity = lp.gravity
                // Unset gravity (-1) falls back to top-left.
                if (gravity == -1) gravity = Gravity.TOP or Gravity.LEFT

                val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
                val horizontalGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
                val childLeft = when (horizontalGravity) {
                    Gravity.CENTER_HORIZONTAL -> ((r - l - width) / 2) + lp.leftMargin - lp.rightMargin
                    // Right-aligned children also keep clear of backgroundPaddingLeft.
                    Gravity.RIGHT -> r - l - width - lp.rightMargin - paddingRight - backgroundPaddingLeft
                    else -> paddingLeft + lp.leftMargin
                }
                val childTop = when (verticalGravity) {
                    Gravity.CENTER_VERTICAL -> ((b - t - topOffset - height) / 2) + lp.topMargin - lp.bottomMargin
                    Gravity.BOTTOM -> b - t - height - lp.bottomMargin
                    Gravity.TOP -> paddingTop + lp.topMargin + topOffset
                    else -> lp.topMargin
                }
                child.layout(childLeft, childTop, childLeft + width, childTop + height)
            }
            // After placing children, height listeners are notified and the header offset is
            // recomputed for the new positions.
            notifyHeightChanged()
            updateLayout()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            keyboardVisibilityDetector.start()
        }

        override fun onDetachedFromWindow() {
            keyboardVisibilityDetector.stop()
            super.onDetachedFromWindow()
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            // A press above the action bar, more than backgroundPaddingTop plus 8 dp over its
            // layout top, counts as an outside tap. The event is consumed, so children never see
            // it.
            if (event.action == MotionEvent.ACTION_DOWN && event.y < customActionBar.top - backgroundPaddingTop - 8.dpToPx()) {
                onDismissWithTouchOutside()
                return true
            }
            return super.onInterceptTouchEvent(event)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Once the sheet is dismissed, touches are no longer consumed.
            return !isDismissed && super.onTouchEvent(e)
        }

        override fun requestLayout() {
            // Suppresses requests caused by the padding changes onMeasure makes while ignoreLayout
            // is set.
            if (ignoreLayout) return
            super.requestLayout()
        }

        /**
         * Before the configuration change is applied, the keyboard and any hint are closed. A
         * layout is then requested after one posted frame and again after a second.
         */
        override fun onConfigurationChanged(newConfiguration: Configuration?) {
            inputView.hideKeyboard()
            hintsHelper.hideHint()
            super.onConfigurationChanged(newConfiguration)

            post {
                this.requestLayout()
                this.post { this.requestLayout() }
            }
        }
    }

    /**
     * Custom action bar for AI Chat screen
     */
    private class ActionBar(context: Context): LinearLayout(context) {

        /**
         * Title of the AI Chat screen
         */
        private val titleTextView: TextView by unsafeLazy { createTitleTextView() }

        /**
         * Back button for closing the AI Chat screen
         */
        private val backButton: AppCompatImageView by unsafeLazy { createBackButton() }

        /**
         * Options button for opening AI Chat settings menu
         */
        private val optionsButton: AppCompatImageView by unsafeLazy { createOptionsButton() }

        /**
         * The back button and options button are 24 dp. The title takes the remaining width, with
         * 4 dp before it and 16 dp after it. The bar has 16 horizontal and 8 bottom padding.
         */
        init {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(paddingLeft, paddingTop, paddingRight, 8.dpToPx())
            setHorizontalPadding(16)
            addView(backButton, LayoutHelper.createLinear(24, 24))
            addView(titleTextView, LayoutHelper.createLinear(0, LayoutParams.WRAP_CONTENT, 1f, 4, 0, 16, 0))
            addView(optionsButton, LayoutHelper.createLinear(24, 24))
            updateColors()
        }

        fun updateColors() {
            setBackgroundColor(Theme.key_dialogBackground.toThemedColor())

            backButton.apply {
                setImageColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
                setCircleRippleBackground(radiusPx = 14.dpToPx())
            }

            optionsButton.apply {
                setImageColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
                setCircleRippleBackground(radiusPx = 14.dpToPx())
            }

            titleTextView.apply {
                setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
                withMediumTypeface()
            }
        }

        /**
         * Clicks go through safeThrottledClick, and each one runs the stored action.
         */
        fun setOnBackClickAction(action: () -> Unit) {
            backButton.safeThrottledClick { action.invoke() }
        }

        /**
         * The options button's x and y within the action bar are passed as the menu anchor
         * coordinates.
         */
        fun setOnOptionsClickAction(action: (View, Float, Float) -> Unit) {
            optionsButton.safeThrottledClick { action.invoke(optionsButton, optionsButton.x, optionsButton.y) }
        }

        private fun createTitleTextView() =
            TextView(context).apply {
                text = forkString(string.ai_chat_header_title)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                gravity = Gravity.CENTER_VERTICAL
            }

        private fun createBackButton() = AppCompatImageView(context).apply {
            setImageResource(R.drawable.attach_arrow_left)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            gravity = Gravity.CENTER
        }

        private fun createOptionsButton() = AppCompatImageView(context).apply { setImageResource(R.drawable.media_more) }
    }
}
