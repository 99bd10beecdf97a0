/*
 * Describes one text input row for a recycler list built on SimpleItem and bound into a
 * PollEditTextCell. onBind fills the text and hint, hides the emoji button and attaches a watcher.
 * On each edit, the watcher passes the trimmed text to the optional callback and then refreshes
 * the remaining-length counter in the cell's second text view. Diffing treats any two instances as
 * the same item, and compares only the hint and the length limit as content.
 */
package com.dalsaLix.fork.recycler.item.base

import android.text.Editable
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.ui.common.SimpleTextWatcher
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.PollEditTextCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * The default threshold keeps about 30% of the limit in reserve. With maxTextLength 100 it is 100
 * - 70 = 30, so the counter appears once 70 or more trimmed characters are typed. Without a limit
 * it is 0.
 */
class TextInputCellItem(
    private val text: CharSequence? = null,
    private val hint: String? = null,
    val maxTextLength: Int? = null,
    val remainingTextLengthIndicatorVisibleThreshold: Int = if (maxTextLength == null) 0 else maxTextLength - (maxTextLength * 0.7f).toInt(),
    private val onTextChangedCallback: Callbacks.Callback2<PollEditTextCell, CharSequence>? = null,
) : SimpleItem(
    viewType = ViewTypes.TEXT_INPUT_CELL
) {

    /**
     * Bind Item to view holder
     */
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? PollEditTextCell)?.also { textCell ->
            textCell.setTextAndHint(text, hint, adapter.isNeedDivider(position))
            textCell.setEmojiButtonVisibility(false)
            // A new watcher is set on every bind, so a recycled cell reports edits to this item's
            // callback and limit.
            textCell.setTextWatcher(object : SimpleTextWatcher() {

                override fun afterTextChanged(s: Editable) {
                    // Leading and trailing whitespace is dropped before the callback sees the
                    // text, and the counter uses the same trimmed length.
                    onTextChangedCallback?.invoke(textCell, s.trim())

                    updateRemainingTextLengthIndicator(s.toString().trim().length)
                }

                private fun updateRemainingTextLengthIndicator(currentTextLength: Int) {
                    // With no limit the second text view is never changed.
                    maxTextLength ?: return
                    val remainingTextLength = maxTextLength - currentTextLength
                    val isLimitExceeded = remainingTextLength < 0

                    textCell.textView2?.apply {
                        when {
                            // Negative values are shown as well. With limit 100 and 103 trimmed
                            // characters, "-3" appears in the red key.
                            remainingTextLength <= remainingTextLengthIndicatorVisibleThreshold -> {
                                setText(remainingTextLength.toString())
                                setThemedColor(
                                    if (isLimitExceeded)
                                        Theme.key_text_RedRegular
                                    else
                                        Theme.key_windowBackgroundWhiteGrayText3
                                )
                            }
                            else -> {
                                // Above the threshold the counter is cleared, so it vanishes again
                                // when the text gets shorter.
                                setText(null)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Check if arguments denote the same item
     * @param other - another item to check sameness
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is TextInputCellItem
    }

    /**
     * Check content of items (fields) to set is items the same or not
     * @param item - another item to check sameness
     * @return true if items the same otherwise false
     */
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
        return if (item is TextInputCellItem) {
            // The initial text is not compared, so a changed text alone does not count as new
            // content.
            hint == item.hint && maxTextLength == item.maxTextLength
        } else {
            false
        }
    }
}
