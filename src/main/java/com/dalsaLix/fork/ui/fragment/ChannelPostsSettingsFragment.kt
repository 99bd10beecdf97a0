/*
 * Builds the channel posts settings screen: a wide posts switch, an expandable group of post info
 * checkboxes and, only while wide posts are off, an expandable group of post button checkboxes.
 * readSettings must run before fillItems because `settings` is lateinit. Each click replaces
 * `settings` with the value returned by a toggle or set call, then calls listView.updateItems() so
 * the rows show the new state. The bookmark button state is held in BookmarksHelper and copied
 * into `settings`, and saveSettings hands the result to otherManager.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCell2Item
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.utils.helper.BookmarksHelper
import org.telegram.messenger.R

class ChannelPostsSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Screen-only state that is never saved; it decides whether the child rows of each group are
     * added in fillItems.
     */
    private var isInfoExpanded = false
    private var isButtonsExpanded = false

    /**
     * Reading this before readSettings has run throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: OtherSettings

    override fun getActionBarTitle() = forkString(R.string.settings_channel_posts_title)

    /**
     * Only takes the current otherSettings; edits stay in `settings` until saveSettings passes
     * them to otherManager.
     */
    override fun readSettings() {
        settings = otherSettings
    }

    override fun saveSettings() {
        // The bookmark button state lives in BookmarksHelper, so it is synced into the saved settings here
        otherManager.setSettings(
            settings.setMessageBookmarkButtonEnabled(
                BookmarksHelper.isMessageButtonEnabled
            )
        )
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            TextCheckCellItem(
                text = forkString(R.string.settings_channel_posts_wide),
                isChecked = settings.isChannelWidePostsEnabled
            ) {
                // Besides its own checkbox, this switch decides whether the whole buttons group is
                // added further down, so the list has to be refreshed.
                settings = settings.toggleChannelWidePostsEnabled()
                listView.updateItems()
            },
            DividerCellItem(false),
            TextCheckCell2Item(
                text = forkString(R.string.settings_channel_posts_info),
                isChecked = settings.isAnyChannelPostInfoEnabled,
                isExpanded = isInfoExpanded,
                selectedCount = settings.enabledChannelPostInfoCount,
                totalCount = settings.totalChannelPostInfoCount,
                onCheckBoxToggleAction = {
                    settings = settings.toggleAllChannelPostInfoEnabled()
                    listView.updateItems()
                },
            ) {
                // A click on the row body only opens or closes the group; the separate checkbox
                // action switches every info option at once.
                isInfoExpanded = !isInfoExpanded
                listView.updateItems()
            },
        )
        // The six child rows are added right after their header, so they appear indented under it
        // only while it is expanded.
        if (isInfoExpanded) {
            items.addAll(
                CheckBoxCellItem(
                    text = forkString(R.string.settings_channel_posts_views),
                    isChecked = settings.isChannelPostViewsEnabled,
                ) {
                    settings = settings.toggleChannelPostViewsEnabled()
                    listView.updateItems()
                },
                CheckBoxCellItem(
                    text = forkString(R.string.settings_channel_posts_forwards),
                    isChecked = settings.isForwardsCounterInChannelsEnabled,
                ) {
                    settings = settings.toggleForwardsCounterInChannelsEnabled()
                    listView.updateItems()
                },
                CheckBoxCellItem(
                    text = forkString(R.string.settings_channel_posts_time),
                    isChecked = settings.isChannelPostTimeEnabled,
                ) {
                    settings = settings.toggleChannelPostTimeEnabled()
                    listView.updateItems()
                },
                CheckBoxCellItem(
                    text = telegramString(R.string.ChannelSignMessages),
                    isChecked = settings.isChannelPostAuthorEnabled,
                ) {
                    settings = settings.toggleChannelPostAuthorEnabled()
                    listView.updateItems()
                },
                CheckBoxCellItem(
                    text = forkString(R.string.settings_channel_posts_reactions),
                    isChecked = settings.isChannelPostReactionsEnabled,
                ) {
                    settings = settings.toggleChannelPostReactionsEnabled()
                    listView.updateItems()
                },
                CheckBoxCellItem(
                    text = forkString(R.string.settings_channel_posts_comments),
                    isChecked = settings.isChannelPostCommentsEnabled,
                ) {
                    settings = settings.toggleChannelPostCommentsEnabled()
                    listView.updateItems()
                }
            )
        }
        // While wide posts are on, the buttons group and its children are left out.
        // isButtonsExpanded is kept, so turning wide posts off again shows the group in its last
        // open or closed state.
        if (!settings.isChannelWidePostsEnabled) {
            // The toggle-all action copies the new bookmark flag into BookmarksHelper, because the
            // bookmark checkbox below reads its state from the helper and not from `settings`.
            items.add(
                TextCheckCell2Item(
                    text = forkString(R.string.settings_channel_posts_buttons),
                    isChecked = settings.isAnyChannelPostButtonEnabled,
                    isExpanded = isButtonsExpanded,
                    selectedCount = settings.enabledChannelPostButtonsCount,
                    totalCount = settings.totalChannelPostButtonsCount,
                    onCheckBoxToggleAction = {
                        settings = settings.toggleAllChannelPostButtonsEnabled()
                        BookmarksHelper.isMessageButtonEnabled = settings.isMessageBookmarkButtonEnabled
                        listView.updateItems()
                    },
                ) {
                    isButtonsExpanded = !isButtonsExpanded
                    listView.updateItems()
                }
            )
            if (isButtonsExpanded) {
                items.addAll(
                    CheckBoxCellItem(
                        text = forkString(R.string.settings_channel_posts_bookmarks),
                        isChecked = BookmarksHelper.isMessageButtonEnabled,
                    ) {
                        // The order matters: the helper is flipped first, and its new value is
                        // then written into `settings`. For example, if the helper is false, it
                        // becomes true, and `settings` is set to true. Reading the helper before
                        // flipping it would store the old value.
                        BookmarksHelper.toggleMessageBookmarkButtonEnabled()
                        settings = settings.setMessageBookmarkButtonEnabled(
                            BookmarksHelper.isMessageButtonEnabled
                        )
                        listView.updateItems()
                    },
                    CheckBoxCellItem(
                        text = forkString(R.string.settings_channel_posts_quick_forward),
                        isChecked = settings.isChannelPostQuickForwardEnabled,
                    ) {
                        // Quick forward and summary keep their state only in `settings`, unlike
                        // the bookmark row.
                        settings = settings.toggleChannelPostQuickForwardEnabled()
                        listView.updateItems()
                    },
                    CheckBoxCellItem(
                        text = forkString(R.string.settings_channel_posts_summary),
                        isChecked = settings.isChannelPostSummaryButtonEnabled,
                    ) {
                        settings = settings.toggleChannelPostSummaryButtonEnabled()
                        listView.updateItems()
                    },
                )
            }
        }
    }
}
