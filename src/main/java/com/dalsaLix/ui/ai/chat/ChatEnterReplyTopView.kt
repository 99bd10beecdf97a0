/*
 * Shows a reply banner above the AI chat input. On the left are a reply icon, a bold title and a
 * message preview; on the right is a close button whose click runs a caller-supplied Callback. The
 * child views are lazy, but the init block touches every one of them while laying them out, and
 * only then applies theme colors. updateColors reads the current Theme colors each time, so it can
 * be called again to repaint. setReplyToMessage fills the title and the preview from a
 * MessageObject.
 */
package com.dalsaLix.ui.ai.chat

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.utils.extentions.common.safeThrottledClick

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Emoji
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.SimpleTextView
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ChatActivityEnterTopView
import org.telegram.ui.Components.LayoutHelper

class ChatEnterReplyTopView(context: Context) : ChatActivityEnterTopView(context) {

    private val titleTextView: SimpleTextView by unsafeLazy { createTitleTextView() }

    private val subtitleTextView: SimpleTextView by unsafeLazy { createSubtitleTextView() }

    private val replyIconImageView: AppCompatImageView by unsafeLazy { createReplyImageView() }

    private val replyCloseImageView: AppCompatImageView by unsafeLazy { createCloseImageView() }

    init {
        val icReplyContent = FrameLayout(context).apply {
            // The icon slot is 52 wide, and both text lines use a left margin of 52 so they sit
            // beside it. The subtitle's top of 24 places it directly under the title, which is 18
            // high and starts at 6.
            addView(replyIconImageView, LayoutHelper.createFrame(52, 46, Gravity.TOP or Gravity.LEFT))
            addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18f, Gravity.TOP or Gravity.LEFT, 52f, 6f, 0f, 0f))
            addView(subtitleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18f, Gravity.TOP or Gravity.LEFT, 52f, 24f, 0f, 0f))
        }

        // The right margin of 52 equals the close button's width, which keeps the text clear of
        // the button added next at the top right.
        addReplyView(icReplyContent, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT.toFloat(), 0, 0f, 0f, 52f, 0f))
        addView(replyCloseImageView, LayoutHelper.createFrame(52, 46f, Gravity.TOP or Gravity.RIGHT, 0f, 0.5f, 0f, 0f))

        // Colors are applied last, after the calls above have created and attached every lazy
        // view.
        updateColors()
    }

    /**
     * Returning false tells Android that the children do not overlap, so alpha changes can be
     * drawn without an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean = false

    fun setReplyToMessage(messageObject: MessageObject) {
        titleTextView.setText(telegramString(R.string.Reply))

        // Only the first 150 characters are previewed. Emoji are sized with the subtitle's font
        // metrics so they line up with its text.
        val messageText = Emoji.replaceEmoji(
            messageObject.messageText.take(150),
            subtitleTextView.paint.fontMetricsInt,
            false,
        )
        val entitiesTextBuilder = SpannableStringBuilder(messageText)
        // Style runs from the message entities are added to the builder before it is set, so the
        // preview keeps the message's formatting.
        MediaDataController.addTextStyleRuns(messageObject.messageOwner.entities, messageObject.messageText, entitiesTextBuilder)
        subtitleTextView.setText(entitiesTextBuilder)
    }

    fun setOnCloseClickAction(action: Callback) {
        replyCloseImageView.safeThrottledClick { action.invoke() }
    }

    fun updateColors() {
        setBackgroundColor(Theme.key_chat_messagePanelBackground.toThemedColor())
        titleTextView.setTextColor(Theme.key_chat_replyPanelName.toThemedColor())
        subtitleTextView.setTextColor(Theme.key_windowBackgroundWhiteGrayText.toThemedColor())

        replyIconImageView.colorFilter = PorterDuffColorFilter(Theme.key_chat_replyPanelIcons.toThemedColor(), PorterDuff.Mode.MULTIPLY)
        replyCloseImageView.colorFilter = PorterDuffColorFilter(Theme.key_chat_replyPanelClose.toThemedColor(), PorterDuff.Mode.MULTIPLY)
        // ANDing with 0x19ffffff keeps the color's RGB channels and caps its alpha at 0x19, which
        // makes the pressed highlight behind the close button faint.
        replyCloseImageView.background = Theme.createSelectorDrawable(
            Theme.key_inappPlayerClose.toThemedColor() and 0x19ffffff,
            1,
            18.dpToPx()
        )
    }

    private fun createTitleTextView() = SimpleTextView(context).apply {
        setTextSize(14)
        setTypeface(AndroidUtilities.bold())
    }

    private fun createSubtitleTextView() = SimpleTextView(context).apply {
        setTextSize(14)
    }

    private fun createReplyImageView() = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(R.drawable.ic_ab_reply)
        contentDescription = LocaleController.getString(R.string.AccDescrReplying)
    }

    private fun createCloseImageView() = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(R.drawable.input_clear)
        contentDescription = LocaleController.getString(R.string.AccDescrCancelReply)
    }

    private companion object {
    }
}
