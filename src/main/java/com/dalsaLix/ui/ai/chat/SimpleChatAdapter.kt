/*
 * Drives a RecyclerView of AI chat rows, turning each AiChatMessageItem subtype (Action, Message,
 * Empty) into a ChatActionCell, a ChatMessageCell or a centered greeting view. renderItems
 * replaces the list and passes the old and new lists to setItems from AdapterWithDiffUtils.
 * getItemViewType returns a ViewType ordinal, and onCreateViewHolder maps that ordinal back to
 * pick the cell to build. Message cells forward taps on the apply button, inline buttons, code
 * blocks, links and the avatar to the constructor callbacks. onBindViewHolder groups consecutive
 * messages by checking each neighbour's view type, sender and date.
 */
package com.dalsaLix.ui.ai.chat

import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.fork.utils.Callbacks.Callback3
import com.dalsaLix.utils.extentions.common.setMargins

import kotlin.math.abs

import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_keyboard
import org.telegram.ui.Cells.ChatActionCell
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.ChatGreetingsView
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.Components.RecyclerListView
import org.telegram.utils.code.highlight.CodeHighlighting

/**
 * Adapter for the AI chat, rendering a list of [AiChatMessageItem]s.
 */
class SimpleChatAdapter(
    private val canSendParentChatMessage: Boolean,
    private val onApplyClickCallback: Callback1<CharSequence>,
    private val onInlineButtonClickCallback: Callback1<TL_keyboard.KeyboardButtonProto>,
    private val onCopyCodeClickCallback: Callback1<CharSequence>,
    private val onMessageUrlClickCallback: Callback3<ChatMessageCell?, CharacterStyle?, Boolean>,
    private val onAiAvatarClickCallback: Callback,
) : AdapterWithDiffUtils() {

    /**
     * Read once when the adapter is built; every message cell and greeting view created later uses
     * this account.
     */
    private val currentAccount = staticCurrentAccount

    enum class ViewType {
        ACTION,
        MESSAGE,
        EMPTY;

        companion object {
            /**
             * Returns null for an ordinal outside the enum, which sends onCreateViewHolder to its
             * throwing else branch.
             */
            fun mapByOrdinal(i: Int) = entries.getOrNull(i)
        }
    }

    init {
        // Relies on getItemId, where messages and actions share one id space, so a message and an
        // action with the same number get the same id.
        setHasStableIds(true)
    }

    private var items: List<AiChatMessageItem> = emptyList()

    fun renderItems(items: List<AiChatMessageItem>) {
        // Copies the current list before it is replaced, so setItems receives the previous rows as
        // a separate list alongside the new one.
        val oldItems = this.items.toList()
        this.items = items
        setItems(oldItems, items)
    }

    /**
     * Returns null for out-of-range positions instead of throwing.
     */
    fun getItem(position: Int): AiChatMessageItem? = items.getOrNull(position)

    /** View type of the next row, or -1 after the last one. */
    internal fun getNextViewType(position: Int): Int = if (position + 1 < itemCount) getItemViewType(position + 1) else -1

    /** View type of the previous row, or -1 before the first one. */
    private fun getPreviousViewType(position: Int): Int = if (position > 0) getItemViewType(position - 1) else -1

    /**
     * Returns null when the row is not a Message or is out of range, so isPinnedToNearMessage
     * returns false for neighbours that are missing or of another kind.
     */
    fun getMessageObject(position: Int): MessageObject? {
        return (getItem(position) as? AiChatMessageItem.Message)?.messageObject
    }

    /**
     * Message rows use the message id and Action rows their own id, while Empty rows and
     * out-of-range positions all fall back to Int.MAX_VALUE.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = getItem(position)) {
            is AiChatMessageItem.Message -> item.messageObject.id.toLong()
            is AiChatMessageItem.Action -> item.id.toLong()
            else -> Int.MAX_VALUE.toLong()
        }
    }

    /**
     * No row is clickable as a list item; all interaction goes through the message cell delegate.
     */
    override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean = false

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is AiChatMessageItem.Action -> ViewType.ACTION
            is AiChatMessageItem.Message -> ViewType.MESSAGE
            is AiChatMessageItem.Empty -> ViewType.EMPTY
            // Reached only for a position outside the list, since every item subtype is matched
            // above.
            null -> throw IllegalStateException("Unknown view type at position $position")
        }.ordinal
    }

    /**
     * Clears the background and the pressed and highlighted state each time a message cell is
     * attached, so a recycled cell does not show state from an earlier row.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder.itemView as? ChatMessageCell)?.run {
            background = null
            setCheckPressed(false, false)
            setHighlighted(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (ViewType.mapByOrdinal(viewType)) {
            ViewType.MESSAGE -> {
                ChatMessageCell(parent.context, currentAccount).apply {
                    setDelegate(object : ChatMessageCell.ChatMessageCellDelegate {
                        override fun shouldShowShimmerForMessage(messageObject: MessageObject): Boolean {
                            // A shimmer is shown only while the message is marked
                            // isFlickerLoading.
                            return messageObject.isFlickerLoading
                        }

                        override fun didPressSideButton(cell: ChatMessageCell?) {
                            // The side button sends the message text to the apply callback;
                            // nothing happens when the cell, message or text is null.
                            cell?.messageObject?.messageText?.let { onApplyClickCallback.invoke(it) }
                        }

                        override fun canDrawOutboundsContent(): Boolean = false

                        override fun doNotShowLoadingReply(messageObject: MessageObject?): Boolean {
                            return true
                        }

                        override fun didPressUserAvatar(
                            cell: ChatMessageCell?,
                            user: TLRPC.User?,
                            touchX: Float,
                            touchY: Float,
                            fromEdge: Boolean,
                        ) {
                            onAiAvatarClickCallback.invoke()
                        }

                        override fun canPerformActions(): Boolean = true

                        override fun didPressBotButton(
                            cell: ChatMessageCell?,
                            proto: TL_keyboard.KeyboardButtonProto?,
                        ) {
                            // A null button proto is ignored.
                            proto?.let { onInlineButtonClickCallback.invoke(it) }
                        }

                        override fun didPressCodeCopy(
                            cell: ChatMessageCell?,
                            code: MessageObject.TextLayoutBlock?,
                        ) {
                            // Takes the block's text as a plain String, then wraps it in a
                            // SpannableString with one CodeHighlighting.Span carrying the block's
                            // language over the whole text, e.g. a 12-character snippet gets a
                            // span from 0 to 12.
                            val layout = code?.textLayout ?: return
                            val text = layout.text.toString()
                            val codeSpan = SpannableString(text).apply {
                                setSpan(
                                    CodeHighlighting.Span(
                                        false,
                                        0,
                                        null,
                                        code.language,
                                        text,
                                    ),
                                    0,
                                    length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                            }
                            onCopyCodeClickCallback.invoke(codeSpan)
                        }

                        override fun didPressUrl(
                            cell: ChatMessageCell?,
                            url: CharacterStyle?,
                            longPress: Boolean,
                        ) {
                            onMessageUrlClickCallback.invoke(cell, url, longPress)
                        }

                        override fun forceUpdate(cell: ChatMessageCell?, disableTransition: Boolean) {
                            // Sets forceUpdate and then looks up the row by message id rather than
                            // by the cell's position. indexOfFirst returns -1 when the id is
                            // absent, which equals NO_POSITION, so no row is refreshed in that
                            // case.
                            val messageObject = cell?.messageObject ?: return
                            messageObject.forceUpdate = true
                            val pos = items.indexOfFirst {
                                it is AiChatMessageItem.Message && it.messageObject.id == messageObject.id
                            }
                            if (pos != RecyclerView.NO_POSITION) {
                                notifyItemChanged(pos)
                            }
                        }
                    })
                    setAllowAssistant(true)
                    isChat = true
                    isAiChat = true
                    // The apply-response option follows the constructor flag, so it stays off when
                    // the parent chat cannot be sent to.
                    canApplyAiResponse = canSendParentChatMessage
                    isForum = false
                    isThreadChat = false
                }
            }
            ViewType.ACTION -> ChatActionCell(parent.context)
            // Greeting for Empty rows, with a preview title and subtitle and a 100 by 100
            // animation in its sticker view.
            ViewType.EMPTY -> ChatGreetingsView(
                parent.context,
                null,
                currentAccount,
                null,
                null,
            ).apply {
                setPreview(
                    forkString(R.string.ai_chat_greeting_title),
                    forkString(R.string.ai_chat_greeting_subtitle),
                )

                stickerToSendView
                    .run {
                        clearImage()
                        imageReceiver.run {
                            setAnimation(R.raw.utyan_newborn, 100, 100)
                            setVisible(true, true)
                        }
                        requestLayout()
                        invalidate()
                }
            }.let {
                // Wraps the greeting in a FrameLayout so it stays 200 wide and centered, with 16
                // above and below, inside a full-width row.
                FrameLayout(parent.context).apply {
                    addView(it, LayoutHelper.createFrame(200, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 16, 0, 16))
                }
            }
            else -> throw IllegalStateException("Unknown view type: $viewType")
        }

        // Every row is full width with wrap-content height, whichever cell was built.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        return RecyclerListView.Holder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = getItem(position)

        if (item is AiChatMessageItem.Action) {
            (view as? ChatActionCell)?.run {
                setCustomText(item.text)
                // Only the row at position 0 gets firstInChat and a dpToPx(16) top margin. Other
                // rows get a top margin of 0, which clears a margin left on a recycled cell.
                val isFirst = position == 0
                firstInChat = isFirst
                setMargins(top = if (isFirst) dpToPx(16) else 0)
            }
        } else if (item is AiChatMessageItem.Message && view is ChatMessageCell) {
            val msgObj = item.messageObject
            val nextType = getNextViewType(position)
            val prevType = getPreviousViewType(position)
            // holder.itemViewType is MESSAGE here, so a row joins a neighbour only if that
            // neighbour is also a message. For the last row nextType is -1, so pinnedBottom is
            // false; the same holds for pinnedTop on the first row.
            val pinnedBottom = nextType == holder.itemViewType && isPinnedToNearMessage(msgObj, position + 1)
            val pinnedTop = prevType == holder.itemViewType && isPinnedToNearMessage(msgObj, position - 1)

            view.setMessageObject(msgObj, null, pinnedBottom, pinnedTop, position == 0)
            view.setHighlighted(false)
        }
    }

    private fun isPinnedToNearMessage(messageObject: MessageObject, position: Int): Boolean {
        val near = getMessageObject(position) ?: return false
        // Both messages must be on the same side (isOutOwner) and come from the same fromChatId.
        val pinHeader = near.isOutOwner == messageObject.isOutOwner && near.fromChatId == messageObject.fromChatId
        // The two dates may differ by at most 300 (5 * 60): dates of 1000 and 1300 join, while
        // 1000 and 1301 do not.
        val pinDate = abs(near.messageOwner.date - messageObject.messageOwner.date) <= 5 * 60
        return pinHeader && pinDate
    }
}
