/*
 * Shows a to-do folder as a reorderable text row with options and share buttons. The row text
 * comes from the folder's display name, resolved through ResourceManager. Data, text and callbacks
 * are handed to ReorderedTextOptionsItem. onBind lets the base bind the row first and then sets
 * the FilterCell's buttons from the folder's smartFolder, isOwn and inviteLinks fields.
 */
package com.dalsaLix.fork.recycler.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.base.ReorderedTextOptionsItem
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback2
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import org.telegram.ui.FiltersSetupActivity

class ReorderedToDoFolderItem(
    val folder: ToDoFolder,
    private val onShareClickAction: Callback,
    resourceManager: ResourceManager,
    onOptionsClickAction: Callback2<Any?, View>,
    onClickAction: Callback
) : ReorderedTextOptionsItem(
    data = folder,
    text = folder.displayName(resourceManager),
    onOptionsClickAction = onOptionsClickAction,
    onClickAction = onClickAction
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        // Runs first so the button changes below are applied last and take effect.
        super.onBind(adapter, holder, position, isLastItem)

        (holder.itemView as? FiltersSetupActivity.FilterCell)?.run {
            // The inbox smart folder hides its options button, and every other folder shows it.
            optionsImageView.visibility = if (folder.smartFolder == SmartFolder.INBOX) View.GONE else View.VISIBLE

            shareImageView.run {
                // Share shows only when isOwn is true and there is at least one invite link. For
                // example, an own folder with an empty inviteLinks list hides the button.
                visibility = if (folder.isOwn && folder.inviteLinks.isNotEmpty()) View.VISIBLE else View.GONE

                if (visibility == View.VISIBLE) {
                    // Only a visible share button gets this click handler.
                    safeThrottledClick {
                        onShareClickAction.invoke()
                    }
                }
            }
        }
    }
}
