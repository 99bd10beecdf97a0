/*
 * Shows one news item as a bottom sheet: the news message is drawn in a chat message cell inside a
 * scroll view, with a translate-and-close action bar on top and up to two action buttons along the
 * bottom. The views are built lazily and put together in init inside a RootView, whose onMeasure
 * sizes the sheet from the cell's height and sets the scroll view's top padding. Each scroll or
 * layout then calls updateLayout, which moves the underlay, action bar and shadow with
 * scrollOffsetY and fades the shadow. Closing paths the user triggers call onDismissByUser for
 * analytics and helper state, and dismiss clears the shown flag and cancels the delayed button
 * enabling. Presses inside the cell go through an anonymous delegate that sends each link kind to
 * copying, playback, chat opening or the browser.
 */
package com.dalsaLix.ui.news

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.fork.extensions.pxToDp
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.news.NewsButton
import com.dalsaLix.storage.domain.model.news.NewsItem
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.custom.DividerView
import com.dalsaLix.utils.extentions.common.disable
import com.dalsaLix.utils.extentions.common.enable
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import com.dalsaLix.utils.helper.DeepLinksHelper
import com.dalsaLix.utils.helper.NewsAndUserActivityHelper

import java.util.ArrayList

import kotlin.math.min

import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.ContactsController
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.Utilities
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.AudioPlayerAlert
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.EmbedBottomSheet
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.TranscribeButton
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.Components.URLSpanMono
import org.telegram.ui.Components.URLSpanNoUnderline
import org.telegram.ui.Components.URLSpanReplacement
import org.telegram.ui.Components.URLSpanUserMention
import org.telegram.ui.LaunchActivity
import org.telegram.ui.PhotoViewer
import org.telegram.ui.SecretVoicePlayer
import org.telegram.utils.code.highlight.CodeHighlighting

/**
 * Bottom sheet for a single news message. When enableButtonsImmediately is false the action
 * buttons start disabled and are enabled 2 seconds after the button row is built. For poll
 * messages the sheet also watches poll result notifications so the cell can show live votes.
 */
class NewsBottomSheet(
    private val fragment: BaseFragment,
    private val message: MessageObject,
    private val newsItem: NewsItem,
    private val enableButtonsImmediately: Boolean,
) : BottomSheet(fragment.parentActivity, true),
    KoinComponent,
    NotificationCenter.NotificationCenterDelegate {

    /**
     * The views are lazy and depend on each other: buttonsContainer reads actionButtons, and
     * scrollView reads chatMessageCell. Each is built the first time init or a listener touches
     * it.
     */
    private val topShadow by unsafeLazy { initShadow() }
    private val actionBar2 by unsafeLazy { initActionBar() }
    private val underlay by unsafeLazy { initUnderlay() }
    private val scrollView by unsafeLazy { initScrollView() }
    private val actionButtons by unsafeLazy { createActionButtons() }
    private val buttonsContainer by unsafeLazy { initButtonsContainer() }
    private val chatMessageCell by unsafeLazy { initChatMessage() }

    private val taggedTimber = TaggedTimber("News")

    // Must be initialized before the buttons container is built in init
    private val enableActionButtonRunnable = Runnable {
        // Enables every button that createActionButtons produced. Reading actionButtons here
        // builds the buttons if that has not happened yet.
        actionButtons.forEach { it.enable() }
    }

    /**
     * The shadow fade that is running, if any. The animator listeners compare against this field,
     * so callbacks from an animator that was replaced do nothing.
     */
    private var shadowAnimation: AnimatorSet? = null

    /**
     * Set while padding is changed during measuring, so that requestLayout on RootView and on the
     * scroll view is skipped instead of starting another layout pass.
     */
    private var ignoreLayout = false
    /**
     * Pixel distance from the top of the root to the top of the sheet's content; 0 once the
     * content is scrolled past the top. Touches above this line close the sheet.
     */
    private var scrollOffsetY = 0

    /**
     * The progress of the link that is opening, if any. makeProgressForLink cancels it before it
     * creates a new one.
     */
    var progressDialogCurrent: Browser.Progress? = null
    private var secretVoicePlayer: SecretVoicePlayer? = null

    /**
     * The button row, its divider and the bottom margin of the scroll view are laid out only when
     * a primary button exists.
     */
    private val hasButtons: Boolean get() = newsItem.primaryButton != null

    init {
        // LayoutHelper takes dp values, so the action bar height is turned from px into dp. The
        // underlay, scroll view and shadow all start at this offset.
        val topHeight = ActionBar.getCurrentActionBarHeight().toFloat().pxToDp()
        val rootView = RootView().apply {
            setWillNotDraw(false)
            addView(underlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0f, topHeight, 0f, 0f))
            // The 69dp bottom margin leaves room for the 48dp button row with its 10dp margins and
            // for the divider, which sits 68dp above the bottom.
            addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0f, topHeight, 0f, if (hasButtons) 50f + 19f else 0f))
            if (hasButtons) {
                addView(DividerView(context), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 0, 0, 0, 50 + 18))
                addView(buttonsContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 16, 10, 16, 10))
            }
            // The action bar is added after the content so that it draws over the scrolled cell.
            addView(actionBar2, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, topHeight, Gravity.TOP))
            // The shadow is added below the action bar only once the bar has a valid layout.
            // Otherwise a one-shot listener adds it after the first layout and removes itself, so
            // the shadow is added only once.
            if (actionBar2.isLaidOut && !actionBar2.isLayoutRequested) {
                addView(topShadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, AndroidUtilities.getShadowHeight(), Gravity.TOP, 0f, topHeight, 0f, 0f))
            } else {
                actionBar2.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        view.removeOnLayoutChangeListener(this)
                        addView(topShadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, AndroidUtilities.getShadowHeight(), Gravity.TOP, 0f, topHeight, 0f, 0f))
                    }
                })
            }
        }
        // The assembled root becomes the sheet's container. Listeners are attached after that,
        // once the lazy views they use exist.
        containerView = rootView
        setupListeners()
    }

    /**
     * Cancels any pending button enabling so it cannot run after the sheet is gone, and clears the
     * helper's pending-or-shown flag. When the base sheet reports a fast dismiss, the close is
     * also recorded as a user dismissal.
     */
    override fun dismiss() {
        logd("dismiss()")
        AndroidUtilities.cancelRunOnUIThread(enableActionButtonRunnable)
        NewsAndUserActivityHelper.setNewsDialogPendingOrShown(false)
        if (shouldUseFastDismiss()) onDismissByUser()
        shadowAnimation?.cancel()
        shadowAnimation = null
        super.dismiss()
    }

    /**
     * Attaching to the window marks the news as shown in the helper. Only poll messages subscribe
     * to poll updates, and onDetachedFromWindow removes that subscription in the same case.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        logd("onAttachedToWindow()")
        NewsAndUserActivityHelper.setShouldShowNews(true)
        NewsAndUserActivityHelper.setNewsDialogPendingOrShown(true)
        if (message.isPoll) notificationCenter.addObserver(this, NotificationCenter.didUpdatePollResults)
    }

    /**
     * A back press counts as a user dismissal before the base class closes the sheet.
     */
    override fun onBackPressed() {
        onDismissByUser()
        super.onBackPressed()
    }

    override fun onDetachedFromWindow() {
        if (message.isPoll) notificationCenter.removeObserver(this, NotificationCenter.didUpdatePollResults)
        super.onDetachedFromWindow()
    }

    /**
     * Expects args as poll id, an optional new TL_poll and optional results. It returns early for
     * other notifications, for messages without poll media or for another poll's id. Otherwise it
     * swaps in the new poll object if one was sent, merges the results and rebinds the cell so the
     * counts redraw.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id != NotificationCenter.didUpdatePollResults) return
        val pollId = args.getOrNull(0) as? Long ?: return
        val poll = message.messageOwner.media as? TLRPC.TL_messageMediaPoll ?: return
        if (poll.poll.id != pollId) return
        args.getOrNull(1)?.let { if (it is TLRPC.TL_poll) poll.poll = it }
        MessageObject.updatePollResults(poll, args.getOrNull(2) as? TLRPC.PollResults)
        chatMessageCell.setMessageObject(message, null, false, false, false)
    }

    /**
     * A tap outside the sheet is recorded as a user dismissal before the base class closes it.
     */
    override fun onDismissWithTouchOutside() {
        onDismissByUser()
        super.onDismissWithTouchOutside()
    }

    /**
     * Swipe-to-dismiss is off, so the sheet is closed through the action bar, the buttons, back,
     * outside taps or taps above the content.
     */
    override fun canDismissWithSwipe(): Boolean = false

    private fun onButtonClick(url: String) {
        if (url.isBlank()) {
            onDismissByUser()
            dismiss()
            return
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertLinkOpened(newsItem.id, url))
        if (newsItem.secondaryButton == null) {
            onDismissByUser()
            dismiss()
        } else if (!isExternalBrowserUrl(url)) {
            dismiss()
        }
        if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("tg://")) {
            Browser.openUrl(context, url)
        } else {
            DeepLinksHelper.handleDeepLink(LaunchActivity.instance, Uri.parse(url))
        }
    }

    /**
     * Records the close event and tells the helper that the user dismissed the news.
     */
    private fun onDismissByUser() {
        AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertClosed(newsItem.id))
        NewsAndUserActivityHelper.onDismissNewsByUser()
    }

    /**
     * Builds the cell as a non-chat news cell that draws fully and is bound to this sheet's
     * message with no group. Its delegate handles every press inside the message.
     */
    private fun initChatMessage(): ChatMessageCell {
        return ChatMessageCell(context, getStaticCurrentAccount()).apply {
            isChat = false
            setFullyDraw(true)
            isNews = true
            setDelegate(getMessageDelegate())
            setMessageObject(message, null, false, false, false)
        }
    }

    private fun setupListeners() {
        actionBar2.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                // -1 is the action bar's back item id; it closes the sheet the same way as the
                // close icon.
                when (id) {
                    -1 -> {
                        onDismissByUser()
                        dismiss()
                    }

                    IdFabric.CustomType.ICON_MENU_CLOSE -> {
                        onDismissByUser()
                        dismiss()
                    }

                    IdFabric.Menu.TRANSLATE -> {
                        AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertTranslateClicked(newsItem.id))
                        // For polls this text holds the caption, question and answers (see
                        // getMessageCaptionSafe); the same text is passed both as the alert text
                        // and in the TranslationArgs.
                        val text = getMessageCaptionSafe(message)
                        TranslateAlert2.showAlert(
                            fragment.parentActivity,
                            fragment,
                            message.messageOwner.originalLanguage,
                            text,
                            TranslationArgs(DialogTranslationType.INCOMING, text, null, true),
                            null,
                            false,
                            false
                        )
                    }
                }
            }
        })

        // Every scroll step recomputes the content offset and the shadow state through
        // updateLayout.
        scrollView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                updateLayout()
            }
        })
    }

    /**
     * The primary button comes first and the secondary second, so list order sets their
     * left-to-right order in the row.
     */
    private fun createActionButtons(): List<BigActionButton> {
        return buildList {
            newsItem.primaryButton?.let { add(createActionButton(it)) }
            newsItem.secondaryButton?.let { add(createActionButton(it)) }
        }
    }

    private fun createActionButton(button: NewsButton): BigActionButton {
        return BigActionButton(context).apply {
            setText(button.text)
            applyColors()

            // Buttons stay disabled until enableActionButtonRunnable runs. A click passes the
            // button's own URL to onButtonClick.
            if (!enableButtonsImmediately) disable()
            safeThrottledClick {
                onButtonClick(button.url)
            }
        }
    }

    private fun initButtonsContainer() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each button has zero width and weight 1, so all buttons share the row equally. Only
        // inner edges get a 5dp margin: two buttons leave a 10dp gap, and a single button is both
        // first and last, so it gets no margins.
        actionButtons.forEachIndexed { index, child ->
            addView(
                child,
                LayoutHelper.createLinear(
                    0,
                    LayoutHelper.WRAP_CONTENT,
                    1F,
                    if (index == 0) 0 else 5,
                    0,
                    if (index == actionButtons.lastIndex) 0 else 5,
                    0,
                )
            )
        }
        // The 2,000 ms delay starts when the container is built during init. dismiss cancels it
        // with the same runnable.
        if (!enableButtonsImmediately) AndroidUtilities.runOnUIThread(enableActionButtonRunnable, 2_000)
    }

    private fun isExternalBrowserUrl(url: String): Boolean {
        return (url.startsWith("https://") || url.startsWith("http://")) && !Browser.isInternalUrl(url, null)
    }

    /**
     * Transparent action bar drawn over the underlay: themed title and icon colors, no back arrow,
     * and two menu items whose ids setupListeners handles.
     */
    private fun initActionBar() = ActionBar(context).apply {
        setOccupyStatusBar(false)
        setDrawBackButton(false)
        setTitle(forkString(R.string.fork_news_dialog_title))
        setBackgroundColor(Color.TRANSPARENT)
        setTitleColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        setItemsColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText), false)
        val menu = createMenu()
        menu.addItem(IdFabric.Menu.TRANSLATE, R.drawable.msg_premium_translate).apply {
            setIconColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
            setCircleRippleBackground()
        }
        menu.addItem(IdFabric.CustomType.ICON_MENU_CLOSE, R.drawable.fork_ic_close_24).apply {
            setIconColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
            setCircleRippleBackground()
        }
    }

    /**
     * Plain view in the dialog background color, moved by setScrollOffsetY so the sheet's fill
     * follows the content top.
     */
    private fun initUnderlay() = FrameLayout(context).apply {
        setBackgroundColor(toThemedColor(Theme.key_dialogBackground))
    }

    /**
     * Layout requests are dropped while ignoreLayout is set, because RootView.onMeasure changes
     * this view's padding during measuring.
     */
    private fun initScrollView() = object : NestedScrollView(context) {
        override fun requestLayout() {
            if (!ignoreLayout) super.requestLayout()
        }
    }.apply {
        overScrollMode = View.OVER_SCROLL_NEVER
        isVerticalScrollBarEnabled = false
        // With clipping to padding off, the cell can scroll up into the top padding, which serves
        // as the see-through gap above the sheet.
        clipToPadding = false
        isEnabled = true
        addView(chatMessageCell, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
    }

    /**
     * Vertical gradient from black at alpha 25 to fully transparent; it starts hidden, and
     * runShadowAnimation shows it.
     */
    private fun initShadow() = View(context).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(ColorUtils.setAlphaComponent(Color.BLACK, 25), 0x00000000)
        )
        gone()
    }

    /**
     * topOffset is the child's top, which equals the padding, minus the scroll amount. Example:
     * padding 300 and scrollY 100 give 200, so the bars sit 200px down with no shadow. scrollY 350
     * gives -50, which is clamped to 0 and shows the shadow. An empty scroll view just uses its
     * padding.
     */
    private fun updateLayout() {
        if (scrollView.childCount == 0) return setScrollOffsetY(scrollView.paddingTop)
        val topOffset = scrollView.getChildAt(0).top - scrollView.scrollY
        val newOffset = if (topOffset >= 0) {
            runShadowAnimation(false)
            topOffset
        } else {
            runShadowAnimation(true)
            0
        }
        if (scrollOffsetY != newOffset) setScrollOffsetY(newOffset)
    }

    /**
     * Moves the underlay, action bar and shadow together, then invalidates the root so onDraw
     * repaints the rounded background at the new top.
     */
    private fun setScrollOffsetY(offset: Int) {
        scrollOffsetY = offset
        underlay.translationY = offset.toFloat()
        actionBar2.translationY = offset.toFloat()
        topShadow.translationY = offset.toFloat()
        containerView.invalidate()
    }

    /**
     * The shadow's tag stores the last requested state: null means shown and 1 means hidden. A
     * request for the state already stored returns at once, so scrolling does not restart the fade
     * on every step.
     */
    private fun runShadowAnimation(show: Boolean) {
        if (show && topShadow.tag == null || !show && topShadow.tag != null) return
        topShadow.tag = if (show) null else 1
        if (show) topShadow.visible()
        shadowAnimation?.cancel()
        shadowAnimation = AnimatorSet().apply {
            duration = 150
            // A 150 ms fade toward full or zero alpha, started from the current alpha; any earlier
            // fade is cancelled first.
            playTogether(ObjectAnimator.ofFloat(topShadow, View.ALPHA, if (show) 1F else 0F))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Only the animator stored in shadowAnimation may finish. When a hide ends the
                    // view becomes invisible, so it stops drawing.
                    if (shadowAnimation == null || shadowAnimation != animation) return
                    if (!show) topShadow.invisible()
                    shadowAnimation = null
                }
                override fun onAnimationCancel(animation: Animator) {
                    if (shadowAnimation == null || shadowAnimation != animation) return
                    shadowAnimation = null
                }
            })
            start()
        }
    }

    /**
     * Debug logging happens only when storage logging is turned on, and the tag prefix comes
     * first.
     */
    private fun logd(message: String) {
        if (StorageGateway.isLogsEnabled()) taggedTimber.timber.d("${taggedTimber.tagPrefix} $message")
    }

    /**
     * Cancels any earlier link progress first. A new progress is made only when both the span and
     * the cell's message exist, and it is stored as the current one. init redraws the cell; a
     * normal end clears the reference 240 ms later, and a cancelled one leaves it.
     */
    private fun makeProgressForLink(cell: ChatMessageCell?, url: CharacterStyle?): Browser.Progress? {
        progressDialogCurrent?.run {
            cancel(true)
            progressDialogCurrent = null
        }
        return if (url != null && cell?.messageObject != null) {
            object : Browser.Progress() {
                override fun init() {
                    cell.invalidate()
                }
                override fun end(canceled: Boolean) {
                    if (canceled.not()) AndroidUtilities.runOnUIThread({ progressDialogCurrent = null }, 240)
                }
            }.also { progressDialogCurrent = it }
        } else null
    }

    /**
     * Root container of the sheet. It closes the sheet on taps above the content, sizes itself
     * from the message height and draws the rounded background that follows scrollOffsetY.
     */
    inner class RootView : FrameLayout(context) {

        private val rect = RectF()
        private var fullHeight = false

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // A touch-down in the gap above the content closes the sheet as a user dismissal and
            // takes the event. When the offset is 0 there is no gap, so nothing is caught.
            if (ev.action == MotionEvent.ACTION_DOWN && scrollOffsetY != 0 &&
                ev.y < scrollOffsetY
            ) {
                onDismissByUser()
                dismiss()
                return true
            }
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Once the sheet is dismissed the root stops handling touches.
            return !isDismissed && super.onTouchEvent(e)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Status bar padding is set with layout requests blocked, so measuring does not
            // trigger a new layout.
            ignoreLayout = true
            setPadding(0, AndroidUtilities.statusBarHeight, 0, 0)
            ignoreLayout = false
            setHorizontalPadding(6)
            // Fixed height besides the cell: 120dp with buttons and 70dp without. The status bar
            // and the background padding are added to get contentHeight.
            val heightDp = (if (hasButtons) 50 else 0) + 70
            val contentHeight = heightDp.dpToPx() + chatMessageCell.measuredHeight +
                backgroundPaddingTop + AndroidUtilities.statusBarHeight
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Content under 3.2/5 of the available height gets no extra gap and uses
            // backgroundPaddingTop. Taller content starts with the fixed height as its padding,
            // which is reduced by any unused height. Example: available height 2000 and content
            // 1000 (under 1280) give padding backgroundPaddingTop; content 2200 keeps the full
            // fixed-height padding.
            var padding = if (contentHeight < height / 5F * 3.2) 0 else heightDp.dpToPx()
            if (padding != 0 && contentHeight < height) {
                padding -= height - contentHeight
            }
            if (padding == 0) padding = backgroundPaddingTop
            // The scroll view's padding changes only when the value differs, again with layout
            // requests blocked.
            if (scrollView.paddingTop != padding) {
                ignoreLayout = true
                scrollView.setPadding(0, padding, 0, 0)
                ignoreLayout = false
            }

            // fullHeight marks content that fills the screen; onDraw uses it to stretch the
            // background under the status bar. The root is measured exactly at the smaller of
            // content and available height.
            fullHeight = contentHeight >= height
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(min(contentHeight, height), MeasureSpec.EXACTLY)
            )
        }

        /**
         * After each layout the offset is recomputed, so the underlay and action bar line up with
         * the new padding.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            updateLayout()
        }

        /**
         * Skipped while ignoreLayout is set, for the same reason as in the scroll view.
         */
        override fun requestLayout() {
            if (ignoreLayout) return
            super.requestLayout()
        }

        override fun onDraw(canvas: Canvas) {
            // The background top sits 13dp plus the background padding above the content offset
            // and is then moved down by the status bar. The bottom reaches 15dp plus the padding
            // past the measured height, less the status bar.
            var top = scrollOffsetY - backgroundPaddingTop - 13.dpToPx()

            val cornerRadius = 12.dpToPx()

            val h = measuredHeight + 15.dpToPx() + backgroundPaddingTop

            top += AndroidUtilities.statusBarHeight
            var bottom = h - AndroidUtilities.statusBarHeight
            var rad = 1F
            var innerRestoreCount = 0
            // For full-height sheets near the status bar, the background grows upward by up to one
            // status bar height, and rad falls from 1 to 0 as the corners flatten. Example: status
            // bar 60, padding 20, top 50: currentPadding is min(60, 120-50-20) = 50, top becomes
            // 0, and rad is 1 - min(1, 100/60) = 0.
            if (fullHeight) {
                if (top + backgroundPaddingTop < AndroidUtilities.statusBarHeight * 2) {
                    val currentPadding = min(
                        AndroidUtilities.statusBarHeight,
                        AndroidUtilities.statusBarHeight * 2 - top - backgroundPaddingTop
                    )
                    top -= currentPadding
                    bottom += currentPadding
                    rad = 1.0f - min(1f, 2 * currentPadding / AndroidUtilities.statusBarHeight.toFloat())
                }
                // Height of the status bar strip that the sheet now covers. In the example above,
                // top 0 and padding 20 give min(60, 60-0-20) = 40px.
                innerRestoreCount =
                    if (top + backgroundPaddingTop < AndroidUtilities.statusBarHeight) {
                        min(
                            AndroidUtilities.statusBarHeight,
                            AndroidUtilities.statusBarHeight - top - backgroundPaddingTop
                        )
                    } else {
                        0
                    }
            }
            run {
                // shadowDrawable is the base sheet's background, stretched over the computed
                // range.
                shadowDrawable.setBounds(0, top, measuredWidth, bottom)
                shadowDrawable.draw(canvas)
            }

            // While the corners are flattening, a 24dp rounded rectangle in the dialog color with
            // radius 12dp times rad is drawn over the top edge. This uses the shared Theme paint,
            // which is recolored first.
            if (rad != 1.0f) {
                Theme.dialogs_onlineCirclePaint.color = toThemedColor(Theme.key_dialogBackground)
                rect.set(
                    backgroundPaddingLeft.toFloat(),
                    (backgroundPaddingTop + top).toFloat(),
                    (measuredWidth - backgroundPaddingLeft).toFloat(),
                    (backgroundPaddingTop + top + 24.dpToPx()).toFloat()
                )
                canvas.drawRoundRect(
                    rect,
                    cornerRadius * rad,
                    cornerRadius * rad,
                    Theme.dialogs_onlineCirclePaint
                )
            }
            if (innerRestoreCount > 0) {
                val color: Int = toThemedColor(Theme.key_dialogBackground)
                // Status bar strip color: each channel of the dialog background times 0.8 at full
                // alpha. For example 200,200,200 becomes 160,160,160.
                val newColor = Color.argb(
                    255,
                    (0.8f * Color.red(color)).toInt(),
                    (0.8f * Color.green(color)).toInt(),
                    (0.8f * Color.blue(color)).toInt(),
                )
                Theme.dialogs_onlineCirclePaint.color = newColor
                // Fills innerRestoreCount pixels right above the status bar line, across the width
                // inside the horizontal background padding.
                canvas.drawRect(
                    backgroundPaddingLeft.toFloat(),
                    (AndroidUtilities.statusBarHeight - innerRestoreCount).toFloat(),
                    (measuredWidth - backgroundPaddingLeft).toFloat(),
                    AndroidUtilities.statusBarHeight.toFloat(),
                    Theme.dialogs_onlineCirclePaint
                )
            }
        }
    }

    /**
     * Delegate for the news cell. It rebinds this sheet's message on refresh requests, handles
     * code copying, votes, playback and web embeds, and routes link presses. photoViewerProvider
     * is an empty provider that is passed to embed sheets.
     */
    private fun getMessageDelegate(): ChatMessageCell.ChatMessageCellDelegate {
        return object : ChatMessageCell.ChatMessageCellDelegate {

            private val photoViewerProvider = PhotoViewer.EmptyPhotoViewerProvider()

            override fun didPressCodeCopy(cell: ChatMessageCell, code: MessageObject.TextLayoutBlock?) {
                // Returns when the block has no text layout. The copy carries a CodeHighlighting
                // span spanning the whole text with the block's language, so the clipboard keeps
                // highlighting info; a bulletin confirms the copy.
                code?.textLayout?.text ?: return
                val text = code.textLayout.text.toString()
                val copy = SpannableString(text)
                copy.setSpan(
                    CodeHighlighting.Span(false, 0, null, code.language, text),
                    0,
                    copy.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                AndroidUtilities.addToClipboard(copy)
                BulletinFactory.of(container, resourcesProvider)
                    .createCopyBulletin(LocaleController.getString(R.string.CodeCopied))
                    .show()
            }

            override fun didPressUrl(cell: ChatMessageCell, url: CharacterStyle?, longPress: Boolean) {
                didPressMessageUrl(url, longPress, cell.messageObject, cell)
            }

            override fun canPerformActions() = true

            override fun forceUpdate(cell: ChatMessageCell?, keepSelectedPosition: Boolean) {
                // Refresh requests rebind the sheet's own message, not the cell's current object.
                cell?.setMessageObject(message, null, false, false, false)
            }

            override fun didTogglePollPreview(cell: ChatMessageCell?) {
                cell?.setMessageObject(message, null, false, false, false)
            }

            override fun needOpenWebView(
                messageObject: MessageObject?,
                url: String?,
                title: String?,
                description: String?,
                originalUrl: String?,
                w: Int,
                h: Int
            ) {
                // Errors from opening the embed sheet are only logged, and only when logging is
                // on; they are not rethrown.
                try {
                    EmbedBottomSheet.show(
                        fragment,
                        messageObject,
                        photoViewerProvider,
                        title,
                        description,
                        originalUrl,
                        url,
                        w,
                        h,
                        isKeyboardVisible
                    )
                } catch (e: Throwable) {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e("${taggedTimber.tagPrefix} needOpenWebView() | error: $e")
                    }
                }
            }

            override fun didPressViaBotNotInline(cell: ChatMessageCell, botId: Long) {
                val args = Bundle()
                // Opens the bot's chat by user id, only when checkCanOpenChat allows it for this
                // fragment and message.
                args.putLong("user_id", botId)
                if (messagesController.checkCanOpenChat(args, fragment, cell.messageObject)) {
                    fragment.presentFragment(ChatActivity(args))
                }
            }

            override fun didPressVoteButtons(
                cell: ChatMessageCell,
                buttons: ArrayList<TLRPC.PollAnswer>,
                showCount: Int,
                x: Int,
                y: Int
            ) {
                // A vote is sent only when showCount is negative and at least one answer is
                // chosen. The cell then shows its sending state.
                if (showCount < 0 && buttons.isNotEmpty()) {
                    cell.messageObject?.let {
                        sendMessagesHelper.sendVote(it, buttons, null)
                        cell.checkPollVoteSendingStatus(true)
                    }
                }
            }

            override fun needPlayMessage(cell: ChatMessageCell, messageObject: MessageObject, notify: Boolean): Boolean {
                // Returns false while a secret voice player is already showing, so a second one is
                // not stacked.
                if (secretVoicePlayer != null && secretVoicePlayer?.isShown == true) {
                    return false
                }
                // For view-once voice or round messages, muted music volume is raised one step.
                // For incoming messages a sound tooltip is shown and false is returned, so a
                // second tap plays it. Audio errors are ignored. Otherwise a SecretVoicePlayer
                // dialog is shown and the method still returns false.
                if (messageObject.isVoiceOnce || messageObject.isRoundOnce) {
                    try {
                        val audioManager = ApplicationLoader.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        if (volume == 0) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
                            if (!messageObject.isOutOwner) {
                                BulletinFactory.of(container, resourcesProvider).createImageBulletin(
                                    R.drawable.tooltip_sound,
                                    LocaleController.getString(R.string.VoiceOnceTurnOnSound)
                                ).show(true)
                                return false
                            }
                        }
                    } catch (e: Exception) {
                        // Do nothing
                    }
                    secretVoicePlayer = SecretVoicePlayer(context).apply {
                        setCell(cell, null, null)
                    }
                    fragment.showDialog(secretVoicePlayer)
                } else if (messageObject.isVoice || messageObject.isRoundVideo) {
                    // Regular voice or round video: play it, clear the voice playlist, and return
                    // the play result.
                    val result = mediaController.playMessage(messageObject, notify)
                    mediaController.setVoiceMessagesPlaylist(null, false)
                    return result
                } else if (messageObject.isMusic) {
                    // Music plays as a one-item playlist whose start is that same message.
                    return mediaController.setPlaylist(
                        arrayListOf(messageObject),
                        messageObject,
                        -1L,
                        false,
                        null
                    )
                }
                return false
            }

            private fun didPressMessageUrl(
                url: CharacterStyle?,
                longPress: Boolean,
                message: MessageObject?,
                cell: ChatMessageCell
            ) {
                if (url == null || fragment.parentActivity == null) return

                // Forwarding is barred when either the peer or the message itself forbids it; with
                // no message it counts as allowed.
                val noForwards: Boolean = (message?.let {
                    messagesController.isPeerNoForwards(it.dialogId) || it.messageOwner?.noforwards == true
                } ?: false)
                when (url) {
                    is URLSpanMono -> {
                        // Mono spans are copied unless forwarding is barred, except in dialog
                        // 489000. A long press resets the pressed-link highlight.
                        if (!noForwards || message?.dialogId == 489000L) {
                            url.copyToClipboard()
                        }
                        if (longPress) cell.resetPressedLink(-1)
                    }

                    is URLSpanUserMention -> {
                        if (url.url != null) {
                            AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertLinkOpened(newsItem.id, url.url!!))
                        }
                        // The mention URL is parsed as a user id, and a chat or profile opens only
                        // if that user is already known to messagesController.
                        Utilities.parseLong(url.url).let {
                            messagesController.getUser(it)?.let { user ->
                                messagesController.openChatOrProfileWith(user, null, fragment, 0, false)
                            }
                        }
                        if (longPress) cell.resetPressedLink(-1)
                    }

                    is URLSpanNoUnderline -> {
                        val navigationUrl = url.url
                        if (navigationUrl != null) {
                            AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertLinkOpened(newsItem.id, navigationUrl))
                        }
                        when {
                            navigationUrl != null && navigationUrl.startsWith("tel:") -> {
                                // "tel:" has 4 characters, so "tel:+123" gives "+123" to dial.
                                navigationUrl.substring(4).let {
                                    didPressPhoneNumber(cell, url, it)
                                    if (longPress) cell.resetPressedLink(-1)
                                }
                            }

                            // Short presses on "video" links open the YouTube embed at the time
                            // parsed from the URL, and only when the message's media is a YouTube
                            // webpage.
                            message != null && navigationUrl != null && navigationUrl.startsWith("video") && !longPress -> {
                                val time = Utilities.parseInt(navigationUrl)
                                val webpage = message.messageOwner.media.takeIf {
                                    message.isYouTubeVideo
                                }?.webpage

                                webpage?.let {
                                    EmbedBottomSheet.show(
                                        fragment,
                                        message,
                                        photoViewerProvider,
                                        it.site_name,
                                        it.title,
                                        it.url,
                                        it.embed_url,
                                        it.embed_width,
                                        it.embed_height,
                                        time!!,
                                        isKeyboardVisible
                                    )
                                }
                            }

                            message != null && navigationUrl != null && navigationUrl.startsWith("audio") -> {
                                // The seek fraction is the parsed number over the message
                                // duration: 120 on a 240 second message gives 0.5. A playing
                                // message seeks and resumes if paused; otherwise forceSeekTo is
                                // set before playback starts, and non-voice audio also opens the
                                // player alert.
                                val seek = Utilities.parseInt(navigationUrl).toFloat() / message.duration.toFloat()
                                if (mediaController.isPlayingMessage(message)) {
                                    message.audioProgress = seek
                                    mediaController.seekToProgress(message, seek)
                                    if (mediaController.isMessagePaused) mediaController.playMessage(message)
                                } else {
                                    message.forceSeekTo = seek
                                    mediaController.playMessage(message)
                                }
                                if (longPress) cell.resetPressedLink(-1)
                                if (!message.isVoice) fragment.showDialog(AudioPlayerAlert(context, fragment.resourceProvider))
                            }

                            navigationUrl != null && navigationUrl.startsWith("tonaddress:") -> {
                                // "tonaddress:" is 11 characters and "card:" is 5, so only the
                                // value after the prefix is copied.
                                val value = navigationUrl.substring(11)
                                didPressCopyableLink(cell, value, R.string.WalletAddressCopiedBulletin)
                            }

                            navigationUrl != null && navigationUrl.startsWith("card:") -> {
                                val value = navigationUrl.substring(5)
                                didPressCopyableLink(cell, value, R.string.CardNumberCopied)
                            }

                            else -> {
                                // Any other no-underline link (mentions, links, hashtags) is
                                // handled by openClickableLink.
                                openClickableLink(url, navigationUrl, longPress, cell, message)
                            }
                        }
                    }
                    else -> {
                        if (longPress) cell.resetPressedLink(-1)
                        // Other span types give a URL only when they are URLSpan; a tracked URL is
                        // then dialed, opened as a premium link or sent through
                        // processExternalUrl.
                        val spanUrl = (url as? URLSpan)?.url.also {
                            if (it != null) {
                                AnalyticsManager.trackEvent(AnalyticsEvent.NewsAlertLinkOpened(newsItem.id, it))
                            }
                        }
                        when {
                            spanUrl != null && spanUrl.startsWith("tel:") -> {
                                spanUrl.substring(4).also {
                                    didPressPhoneNumber(cell, url, it)
                                }
                            }

                            spanUrl != null && Browser.isGetPremiumUrl(spanUrl) -> {
                                Browser.openUrl(fragment.parentActivity, if (spanUrl.contains("://")) spanUrl else "https://$spanUrl")
                            }

                            else -> {
                                val isReplacement = url is URLSpanReplacement
                                val confirmation =
                                    if ((!isReplacement || spanUrl != null && spanUrl.startsWith("mailto:")) &&
                                        !AndroidUtilities.shouldShowUrlInAlert(spanUrl)
                                    ) isReplacement else true

                                processExternalUrl(
                                    2,
                                    spanUrl,
                                    url,
                                    cell,
                                    if (!Browser.urlMustNotHaveConfirmation(spanUrl)) confirmation else false,
                                    false
                                )
                            }
                        }
                    }
                }
            }

            private fun processExternalUrl(
                elseLogic: Int,
                url: String?,
                span: CharacterStyle?,
                cell: ChatMessageCell,
                punycodeAlert: Boolean,
                confirmation: Boolean
            ) {
                // Each handled elseLogic value opens the parsed URL through Browser, passing the
                // inverse of confirmation and a fresh link progress; other values do nothing.
                // Calls here pass 0 or 2 with confirmation false.
                when (elseLogic) {
                    0 -> {
                        Browser.openUrl(
                            fragment.parentActivity,
                            Uri.parse(url),
                            true,
                            confirmation.not(),
                            makeProgressForLink(cell, span)
                        )
                    }
                    1 -> {
                        Browser.openUrl(
                            fragment.parentActivity,
                            Uri.parse(url),
                            true,
                            confirmation.not(),
                            makeProgressForLink(cell, span)
                        )
                    }
                    2 -> {
                        Browser.openUrl(
                            fragment.parentActivity,
                            Uri.parse(url),
                            true,
                            confirmation.not(),
                            makeProgressForLink(cell, span)
                        )
                    }
                    else -> { }
                }
            }

            private fun didPressPhoneNumber(cell: ChatMessageCell, url: CharacterStyle?, phone: String) {
                // Dials by opening a tel: URL with the given number.
                Browser.openUrl(context, "tel:$phone")
            }

            /**
             * Copies the raw value, shows a copy bulletin with the given string, and clears the
             * cell's pressed link.
             */
            private fun didPressCopyableLink(cell: ChatMessageCell, data: String, @StringRes res: Int) {
                AndroidUtilities.addToClipboard(data)
                BulletinFactory.of(container, resourcesProvider).createCopyBulletin(LocaleController.getString(res)).show()
                cell.resetPressedLink(-1)
            }

            private fun openClickableLink(
                url: CharacterStyle?,
                file: String?,
                longPress: Boolean,
                cell: ChatMessageCell,
                message: MessageObject?
            ) {
                // A link with no URL text does nothing. A username found in the text opens in-app:
                // an "@name" link closes the sheet and opens the lowercased name with a progress,
                // and other username links go to the browser. Text starting with "#" or "$" is
                // ignored, and anything else opens in the browser.
                file ?: return
                if (longPress) cell.resetPressedLink(-1)
                val username = Browser.extractUsername(file)
                if (username != null) {
                    if (file.startsWith("@")) {
                        dismiss()
                        messagesController.openByUserName(username.lowercase(), fragment, 0, makeProgressForLink(cell, url))
                        return
                    }
                    processExternalUrl(0, file, url, cell, false, false)
                    return
                }
                if (!file.startsWith("#") && !file.startsWith("$")) {
                    processExternalUrl(0, file, url, cell, false, false)
                }
            }
        }
    }

    /**
     * Polls are turned into caption, question and answer lines. Other messages use the caption
     * first and fall back to the content without a sender name.
     */
    private fun getMessageCaptionSafe(messageObject: MessageObject): String {
        val text: CharSequence = if (messageObject.type == MessageObject.TYPE_POLL) {
            extractPollTexts(messageObject)
        } else {
            getMessageCaption(messageObject) ?: getMessageContent(messageObject, 0, false)
        }
        return text.toString()
    }

    /**
     * Order of precedence: a non-empty restriction reason, then a finished open voice
     * transcription, then the caption; null when none of these exist.
     */
    private fun getMessageCaption(messageObject: MessageObject?): CharSequence? {
        messageObject ?: return null
        messagesController.getRestrictionReason(
            messageObject.messageOwner.restriction_reason
        ).takeIf { it.isNullOrEmpty().not() }?.run {
            return this
        }
        if (messageObject.isVoiceTranscriptionOpen && !TranscribeButton.isTranscribing(messageObject)) {
            return messageObject.voiceTranscription
        } else if (messageObject.caption != null) {
            return messageObject.caption
        }
        return null
    }

    /**
     * When name is true and the sender differs from previousUid, the text starts with "Name:\n",
     * from the user for positive ids or the chat at the negated id for negative ones. The body is
     * the restriction reason, else the caption, else the message text.
     */
    private fun getMessageContent(messageObject: MessageObject, previousUid: Long, name: Boolean): CharSequence {
        val builder = SpannableStringBuilder()
        val uid: Long = messageObject.fromChatId

        if (name && previousUid != uid) {
            if (uid > 0) {
                messagesController.getUser(uid)?.let {
                    builder.append(ContactsController.formatName(it.first_name, it.last_name)).append(":\n")
                }
            } else if (uid < 0) {
                messagesController.getChat(-uid)?.let { chat ->
                    builder.append(chat.title).append(":\n")
                }
            }
        }
        messagesController.getRestrictionReason(messageObject.messageOwner.restriction_reason).takeIf { it.isNullOrEmpty().not() }?.run {
            builder.append(this)
        } ?: messageObject.caption?.run {
            builder.append(this)
        } ?: run {
            builder.append(messageObject.messageText)
        }
        return builder
    }

    /**
     * Assumes poll media and throws a cast error otherwise. It builds the caption and a blank
     * line, then the question and a blank line, then one line per answer starting with a fixed
     * marker and a space.
     */
    private fun extractPollTexts(messageObject: MessageObject): CharSequence {
        val mediaPoll = messageObject.messageOwner.media as TLRPC.TL_messageMediaPoll
        val text = StringBuilder()
        messageObject.caption?.also {
            text.append(it).append("\n").append("\n")
        }
        text.append(mediaPoll.poll.question.text).append("\n").append("\n")
        for (answer in mediaPoll.poll.answers) {
            text.append("\uD83D\uDD18").append(" ").append(answer.text.text).append("\n")
        }
        return text.toString()
    }
}
