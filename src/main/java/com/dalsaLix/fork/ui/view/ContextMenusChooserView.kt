package com.dalsaLix.fork.ui.view

import android.content.Context
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.messenger.R

/**
 * Tabs of the context menu settings: the message menu and the photo viewer menu.
 */
class ContextMenusChooserView(context: Context) : SegmentedTabsView(context) {

    private companion object {
        private const val POSITION_MESSAGES = 0
        private const val POSITION_PHOTO_VIEWER = 1
    }

    init {
        setTabs(
            listOf(
                forkString(R.string.settings_interface_message_popup_items),
                forkString(R.string.settings_interface_photo_viewer_menu_items),
            )
        )
    }

    fun setMessagesSelected(isSelected: Boolean) {
        setSelectedIndex(if (isSelected) POSITION_MESSAGES else POSITION_PHOTO_VIEWER, false)
    }

    fun setMessagesSelectCallback(callback: Callbacks.Callback1<Boolean>) {
        setTabSelectCallback { callback.invoke(it == POSITION_MESSAGES) }
    }
}
