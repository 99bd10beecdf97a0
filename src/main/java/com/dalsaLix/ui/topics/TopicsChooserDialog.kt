/*
 * A bottom sheet for choosing which topics one chat, identified by dialogId, belongs to, shown as
 * a four-column grid of check cells. Assigning containerView in init builds the container lazily,
 * which in turn creates the grid adapter and the Save/New topic button bar. Each tap flips a cell
 * and replaces the held settings with the result of toggleDialog, so edits pile up in memory. Only
 * Save hands the latest settings to the save callback, and swipe dismissal is turned off.
 */
package com.dalsaLix.ui.topics

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.topics.TopicSettings
import com.dalsaLix.fork.model.settings.topics.TopicsSettings
import com.dalsaLix.fork.ui.view.BottomSheetButtonsContainer
import com.dalsaLix.fork.ui.view.CircleIconCheckCell
import com.dalsaLix.fork.ui.view.StickyTitleBottomSheetContainerView
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.fork.utils.GridSpacingItemDecoration
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlin.math.ceil
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView

class TopicsChooserDialog(
    context: Context,
    val dialogId: Long,
    settings: TopicsSettings,
    private val onNewTopicClickAction: Callbacks.Callback,
    private val saveSettingsCallback: Callbacks.Callback1<TopicsSettings>,
    resourcesProvider: Theme.ResourcesProvider?
) : BottomSheet(context, false, resourcesProvider) {

    private val containerRootView by unsafeLazy { initContainerRootView() }
    private val buttonsContainer by unsafeLazy { initButtonsContainer() }
    private val gridAdapter by unsafeLazy { GridAdapter() }

    /**
     * Holds the edited settings: it is replaced on every toggle and read when Save is pressed.
     */
    private var settings: TopicsSettings = settings
    /**
     * Taken once from the constructor's settings. Grid positions index into this list, and later
     * reassignments of settings do not rebuild it. It must stay declared before init, because the
     * container's height computation reads topics.size while init runs.
     */
    private val topics: List<TopicSettings> = settings.getAllTopics()

    init {
        containerView = containerRootView
    }

    private fun initContainerRootView(): StickyTitleBottomSheetContainerView {
        // The grid height is whole rows of 100dp, for example 9 topics gives ceil(9 / 4) = 3 rows,
        // so 300dp converted to pixels.
        return StickyTitleBottomSheetContainerView(
            context,
            forkString(R.string.topics_select),
            this,
            // four cells per row, 100dp per row
            ceil(topics.size / 4.toDouble()).toInt() * 100.dpToPx(),
            48,
            10,
            26,
            gridAdapter
        ).also { container ->
            container.setupListView {
                layoutManager = GridLayoutManager(context, 4)
                adapter = gridAdapter
                useLayoutPositionOnClick = true
                setVerticalScrollBarEnabled(false)
                setClipToPadding(false)
                isEnabled = true
                setGlowColor(this@TopicsChooserDialog.getThemedColor(Theme.key_dialogScrollGlow))
                addItemDecoration(GridSpacingItemDecoration(8.dpToPx()))
                setOnItemClickListener { view: View, position ->
                    toggleTopic(view, position)
                }
                // A long press toggles the same way as a tap and returns true so the press is
                // consumed.
                setOnItemLongClickListener { view: View, position ->
                    toggleTopic(view, position)
                    true
                }
            }
            // The button bar spans the full width with a height of 48 and is pinned to the bottom
            // of the container.
            container.addView(buttonsContainer, LayoutHelper.createFrame(-1, 48, Gravity.BOTTOM))
        }
    }

    /**
     * The cast holds because onCreateViewHolder only creates CircleIconCheckCell views. The cell's
     * check mark is flipped first, then the settings are swapped for the copy returned by
     * toggleDialog for this topic and chat.
     */
    private fun toggleTopic(view: View, position: Int) {
        (view as CircleIconCheckCell).toggleChecked()
        settings = settings.toggleDialog(topics[position].topicId, dialogId)
    }

    private fun initButtonsContainer(): BottomSheetButtonsContainer {
        // The Save lambda reads the settings field when it is pressed, so it sends every toggle
        // made up to that moment.
        return BottomSheetButtonsContainer(
            this,
            telegramString(R.string.Save),
            { saveSettingsCallback.invoke(settings) },
            forkString(R.string.topic_new),
            { onNewTopicClickAction.invoke() }
        )
    }

    override fun canDismissWithSwipe() = false

    inner class GridAdapter : RecyclerListView.SelectionAdapter() {

        override fun getItemCount(): Int {
            return topics.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = object : CircleIconCheckCell(context, ImageView.ScaleType.CENTER_CROP) {}
            view.layoutParams = LayoutHelper.createRecycler(-2, -1)
            return RecyclerListView.Holder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topic = topics[position]
            val cell = holder.itemView as CircleIconCheckCell

            cell.setColor(getThemedColor(Theme.key_chats_actionBackground))
            // Topics without an icon fall back to a generic small topic drawable.
            cell.setIcon(topic.icon?.iconResId ?: R.drawable.fork_topic_other_small)
            cell.setName(topic.name)
            // A topic whose id is -1 is never shown checked, whatever its membership says.
            cell.setChecked(topic.topicId.compareTo(-1L) != 0 && topic.hasDialog(dialogId))
        }

        override fun isEnabled(holder: RecyclerView.ViewHolder) = true
    }

    companion object {
    }
}
