/*
 * Two segmented tabs where index 0 is the main list and index 1 is the archive. Both methods
 * translate between that index and a Boolean.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.messenger.R

class DialogsFoldersChooserView(context: Context) : SegmentedTabsView(context) {

    init {
        setTabs(listOf(
            forkString(R.string.main_list),
            forkString(R.string.folder_fab_settings_fab_archive)
        ))
    }

    fun setArchiveSelected(isSelected: Boolean) = setSelectedIndex(if (isSelected) 1 else 0, false)

    /**
     * The callback receives true only when tab index 1 is chosen.
     */
    fun setArchiveSelectCallback(callback: Callback1<Boolean>) = setTabSelectCallback { callback(it == 1) }
}
