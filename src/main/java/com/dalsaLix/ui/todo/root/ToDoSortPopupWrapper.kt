/*
 * Builds the rows of a popup menu for choosing how to-do items are sorted, and keeps the check
 * marks in step with the chosen option. The constructor fills one layout with an optional back row
 * and one checkable row per sorting item type, and records each row under its option. Tapping a
 * row dismisses the menu before it reports the option through the sort callback.
 */
package com.dalsaLix.ui.todo.root

import android.content.Context
import android.view.View
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.todo.ToDoSortingItemType
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.ui.ActionBar.ActionBarPopupWindow
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.PopupSwipeBackLayout

class ToDoSortPopupWrapper(
    context: Context,
    resourcesProvider: Theme.ResourcesProvider,
    layout: PopupSwipeBackLayout?,
    private val dismissCallback: Callbacks.Callback,
    private val sortOptionsCallback: Callbacks.Callback1<ToDoSortOption>,
) {

    private var popupWindow: ActionBarPopupWindow? = null

    val windowLayout: ActionBarPopupWindow.ActionBarPopupWindowLayout

    /**
     * The initial value does not run the setter, so no row shows a check until the property is
     * first assigned.
     */
    var selectedSortOption: ToDoSortOption = AppConfiguration.ToDo.DEFAULT_SORT_OPTION
        set(value) {
            field = value

            // Only the item of the selected option stays checked
            sortItems.values.forEach {
                (it as ActionBarMenuSubItem).setCheckedWithImageViewVisibilityToggle(false)
            }

            (sortItems[value] as ActionBarMenuSubItem?)
                ?.setCheckedWithImageViewVisibilityToggle(true)
        }

    private var backItem: View? = null

    /**
     * Keyed by each sorting type's option. If two types shared an option, associate would keep
     * only the last row under that key, while both rows would stay in the layout.
     */
    private val sortItems: Map<ToDoSortOption, View>

    init {
        windowLayout = object : ActionBarPopupWindow.ActionBarPopupWindowLayout(context, resourcesProvider) {}
            .apply { setFitItems(true) }

        // The back row exists only when a swipe-back layout is given. Tapping it closes that
        // layout's foreground page, not the popup.
        if (layout != null) {
            backItem = ActionBarMenuItem.addItem(
                windowLayout,
                R.drawable.msg_arrow_back,
                telegramString(R.string.Back),
                false,
                resourcesProvider,
            )

            backItem?.setOnClickListener { layout.closeForeground() }
        }

        sortItems = ToDoSortingItemType.entries.associate { itemType ->
            itemType.option to ActionBarMenuItem.addItem(
                windowLayout,
                itemType.iconResId,
                forkString(itemType.titleResId),
                true,
                true,
                resourcesProvider,
            ).apply {
                setOnClickListener {
                    // Dismissal runs first, so the dismiss callback always fires before the chosen
                    // option is reported.
                    dismiss()

                    sortOptionsCallback.invoke(itemType.option)
                }
            }
        }
    }

    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null

        // This still fires when no window is held, because the null-safe call above only skips the
        // window.
        dismissCallback.invoke()
    }
}
