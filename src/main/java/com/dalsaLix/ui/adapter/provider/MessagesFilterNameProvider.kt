/*
 * Binds an editable name field for a message filter and reports every edit through
 * onNameChangedAction. A full bind styles the field, loads the item's name with the caret at its
 * end and attaches a TextWatcher. That watcher also shows how far past maxLength the text has
 * gone. A payload bind only replaces the text, leaving the watcher from the last full bind
 * attached. The callback and lastText are shared by every row this provider binds.
 */
package com.dalsaLix.ui.adapter.provider

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.messages_filter.MessagesFilterNameItem
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class MessagesFilterNameProvider(
    private val resourceManager: ResourceManager,
) : BaseNodeProvider() {

    override val itemViewType: Int = IdFabric.ViewTypes.MESSAGES_FILTER_NAME
    override val layoutId: Int = R.layout.fork_recycle_item_messages_filter_name

    /**
     * Starts as a no-op, so edits go nowhere until the owner assigns a callback.
     */
    var onNameChangedAction: Callbacks.Callback1<String> = Callbacks.Callback1 { }

    /**
     * Holds the most recent text, from a bind or an edit; the shown code only writes it.
     */
    private var lastText: String = ""

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        convert(helper, item as MessagesFilterNameItem)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        convert(helper, item as MessagesFilterNameItem, payloads)
    }

    fun convert(helper: BaseViewHolder, item: MessagesFilterNameItem) {
        with(helper) {
            setThemedBackgroundColor(R.id.linear_root, Theme.key_windowBackgroundWhite)

            setThemedTextColor(R.id.edit_name, Theme.key_windowBackgroundWhiteBlackText)
            setThemedTextColor(R.id.text_count_error, Theme.key_text_RedRegular)

            // Any text set here while a watcher from an earlier bind is still attached reaches
            // that watcher before it is removed below.
            applyForView<EditText>(R.id.edit_name) {
                lastText = item.name
                setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText))
                background = null
                hint = resourceManager.getString(R.string.messages_filter_name)
                setText(item.name)
                // Puts the caret after the last character, so typing continues the existing name.
                setSelection(item.name.length)
                // Drops focus so binding does not leave the field focused.
                clearFocus()
                // A rebind drops the watcher of the previous bind, so each edit is reported once.
                (getTag(R.id.edit_name) as? TextWatcher)?.let { removeTextChangedListener(it) }
                addTextChangedListener(
                    object : TextWatcher {
                        // Runs after every change, typed or set in code, while this watcher is
                        // attached.
                        override fun afterTextChanged(editable: Editable?) {
                            editable?.toString()?.let { text ->
                                onNameChangedAction.invoke(text)
                                lastText = text
                                // Shows the remaining length, which is negative when it is visible
                                // at all; for example maxLength 12 and 15 characters give "-3". At
                                // exactly 12 the label is gone.
                                helper.setText(R.id.text_count_error, "${item.maxLength - text.length}")
                                    .setVisibleElseGone(R.id.text_count_error, item.maxLength < text.length)
                            }
                        }
                        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
                        override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
                    }.also { setTag(R.id.edit_name, it) }
                )
            }
        }
    }

    /**
     * Only the text changes here; styling, hint and the watcher remain from the last full bind.
     */
    fun convert(helper: BaseViewHolder, item: MessagesFilterNameItem, payloads: List<Any>) {
        with(helper) {
            applyForView<EditText>(R.id.edit_name) {
                lastText = item.name
                // The watcher is still attached, so this setText also calls onNameChangedAction
                // with item.name and updates the length label.
                setText(item.name)
            }
        }
    }
}
