package com.dalsaLix.ui.adapter.provider

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.todo.folder.adapter.ToDoTasksRecycleAdapter
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.isLastItem
import com.dalsaLix.utils.extentions.common.setForeground
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedImageColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CheckBox2
import org.telegram.ui.Components.CombinedDrawable

class ToDoItemProvider(private val resourceManager: ResourceManager) : BaseItemProvider<ToDoItem.Data>() {
    override val itemViewType: Int = IdFabric.ViewTypes.TODO_TASK_ITEM
    override val layoutId: Int = R.layout.fork_recycle_item_todo_task

    override fun convert(helper: BaseViewHolder, item: ToDoItem.Data) {
        helper.setThemedBackgroundColor(R.id.root_layout, Theme.key_windowBackgroundWhite)
            .setThemedTextColor(R.id.text_title, Theme.key_chat_messagePanelText)
            .setThemedTextColor(R.id.text_value, Theme.key_chats_message_threeLines)
            .setThemedTextColor(R.id.text_repeat, Theme.key_chats_message_threeLines)
            .setThemedImageColor(R.id.image_reorder, Theme.key_stickers_menu)
            .setThemedImageColor(R.id.icon_repeat, Theme.key_chat_messagePanelIcons)
            .applyForView<AppCompatTextView>(R.id.text_priority) {
                // priorityColor is nullable and is turned into an ARGB int with toInt. When it is
                // null, the text colour is left as it was.
                if (item.priorityColor != null) setTextColor(item.priorityColor!!.toInt())
            }
            .setMediumTypeface(
                R.id.text_title
            )
            .setText(R.id.text_title, item.name)
            .setText(R.id.text_value, item.description ?: "")
            .setText(R.id.text_date, item.dateTime)
            .setText(R.id.text_priority, item.priorityName ?: "")
            .setText(R.id.text_repeat, item.repeatName)
            .setForeground(R.id.root_layout, Theme.getSelectorDrawable(false))
            .setVisibleElseGone(R.id.image_reorder, item.isReorderModeEnabled)
            .setVisibleElseGone(
                R.id.text_value,
                item.description.isNullOrEmpty().not() && canShowSecondLine(item)
            )
            .setVisibleElseGone(R.id.view_divider, !helper.isLastItem(getAdapter()!!))
            .setVisibleElseGone(
                R.id.icon_schedule,
                (item.dateTime.isNullOrEmpty()
                    .not() || item.reminder != null) && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.second_line_container, (item.dateTime.isNullOrEmpty().not()
                        || item.reminder != null
                        || item.priorityName != null || item.repeatName != null) &&
                        canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.text_date,
                item.dateTime.isNullOrEmpty().not() && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.icon_priority,
                item.priorityName != null && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.text_priority,
                item.priorityName != null && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.icon_repeat,
                item.repeatName != null && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.text_repeat,
                item.repeatName != null && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.dot_between_priority_and_repeat,
                if (item.priorityName == null && item.dateTime.isNullOrEmpty()) false
                else item.repeatName != null && canShowSecondLine(item)
            )
            .setVisibleElseGone(
                R.id.dot_between_priority_and_date,
                item.dateTime.isNullOrEmpty()
                    .not() && item.priorityName != null && canShowSecondLine(item)
            )
            .applyForView<TextView>(R.id.text_title) {
                // The flag must also be cleared for IN_PROGRESS, because a recycled TextView keeps
                // the paint flags of the task it showed before.
                paintFlags = when (item.status) {
                    ToDoTaskStatus.IN_PROGRESS -> paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    ToDoTaskStatus.DONE -> paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
            }
            .applyForView<AppCompatImageView>(R.id.icon_schedule) {
                // Both calendar layers are mutated before tinting, so the MULTIPLY filter applies
                // to these copies and not to drawable state shared with other users. When
                // statusColor is null, the icon keeps whatever image it already had.
                if (item.statusColor != null) {
                    val color1Drawable =
                        resourceManager.getDrawable(R.drawable.input_calendar1).mutate()
                    val color2Drawable =
                        resourceManager.getDrawable(R.drawable.input_calendar2).mutate()
                    color1Drawable.colorFilter =
                        PorterDuffColorFilter(
                            item.statusColor!!.toInt(),
                            PorterDuff.Mode.MULTIPLY
                        )

                    color2Drawable.colorFilter =
                        PorterDuffColorFilter(
                            item.statusColor!!.toInt(),
                            PorterDuff.Mode.MULTIPLY
                        )
                    // CombinedDrawable stacks the two tinted layers into the single image the icon
                    // displays.
                    setImageDrawable(
                        CombinedDrawable(
                            color1Drawable,
                            color2Drawable
                        )
                    )
                }
            }
            .applyForView<AppCompatTextView>(R.id.text_date) {
                if (item.statusColor != null) setTextColor(item.statusColor!!.toInt())
            }
            .applyForView<ImageView>(R.id.image_reorder) {
                if (item.isReorderModeEnabled) {
                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            (getAdapter() as? ToDoTasksRecycleAdapter)?.startReorderingOnTouch(
                                helper
                            )
                        }
                        // Returning false leaves the event unconsumed, so later touch handling
                        // still receives it.
                        false
                    }
                }
            }
            .applyForView<AppCompatImageView>(R.id.icon_priority) {
                // The flag drawable is loaded, mutated and tinted only when priorityColor is set.
                // Otherwise the previous image remains.
                item.priorityColor?.toInt()?.let {
                    val drawable =
                        resourceManager.getDrawable(R.drawable.fork_ic_flag).mutate()
                    drawable.colorFilter =
                        PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY)
                    setImageDrawable(drawable)
                }
            }
            .applyForView<CheckBox2>(R.id.checkbox) {
                // The checked state follows status.isCompleted() on every bind. Size, arc,
                // duration and theme colour keys are reapplied each time as well.
                setChecked(item.status.isCompleted(), false)
                setSize(20)
                setDrawUnchecked(true)
                setDrawBackgroundAsArc(10)
                setDuration(100)
                setColor(
                    Theme.key_radioBackgroundChecked,
                    Theme.key_checkboxDisabled,
                    Theme.key_checkboxCheck
                )
            }
    }

    /**
     * For example, a DONE task, or any task while reordering, shows only the title row: the
     * description and every second-line view are hidden.
     */
    private fun canShowSecondLine(data: ToDoItem.Data) =
        data.status.isCompleted().not() && data.isReorderModeEnabled.not()
}
