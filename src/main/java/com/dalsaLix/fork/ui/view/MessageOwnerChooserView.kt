/*
 * A two-tab segmented control that chooses between own messages and other messages. Tab index 0
 * maps to true and index 1 maps to false, both when setting the selection and when reporting it.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.messenger.R

class MessageOwnerChooserView(context: Context) : SegmentedTabsView(context) {

    private companion object {
        private const val POSITION_OWN = 0
        private const val POSITION_OTHER = 1
    }

    init {
        setTabs(
            listOf(
                forkString(R.string.settings_quick_actions_own_messages),
                forkString(R.string.settings_quick_actions_other_messages),
            )
        )
    }

    fun setOwnSelected(own: Boolean) {
        setSelectedIndex(if (own) POSITION_OWN else POSITION_OTHER, false)
    }

    fun setOwnSelectCallback(callback: Callbacks.Callback1<Boolean>) {
        // Any index other than POSITION_OWN is reported as false.
        setTabSelectCallback { callback.invoke(it == POSITION_OWN) }
    }
}
