/*
 * Builds the story-visibility settings screen: a master switch row that expands into three
 * checkbox options, followed by a hint. readSettings loads the state into a field, each toggle
 * reassigns that field with the value its setter or toggle returns, and saveSettings hands it to
 * storiesManager. Every click handler first checks ForkPremiumHelper.isPremium(); without premium
 * the cell shakes, a premium-required bulletin appears and the list is redrawn unchanged. While
 * the fragment lives it listens for premium activation and deactivation, so the rows redraw when
 * premium status flips.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.stories.StoriesSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCell2Item
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.extentions.common.shake
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.ui.Components.BulletinFactory

class StoriesSettingsFragment : BaseAccountSettingsFragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Current story options; lateinit, so readSettings must assign it before fillItems or a click
     * handler reads it.
     */
    private lateinit var settings: StoriesSettings

    /**
     * Pure UI state that is never saved; it decides whether the three option rows are added on
     * each fill.
     */
    private var isOptionsExpanded = false

    /**
     * The same array is passed to both addObservers and removeObservers, so registration and
     * removal stay matched.
     */
    private val notificationIds = intArrayOf(
        NotificationCenter.forkPremiumActivated,
        NotificationCenter.forkPremiumDeactivated,
    )

    override fun getActionBarTitle() = forkString(R.string.settings_stories_options)

    override fun readSettings() {
        settings = storiesSettings
    }

    override fun saveSettings() {
        storiesManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // The isChecked expressions here and below show every row as checked for non-premium
        // users, whatever is stored; e.g. premium with isSettingsEnabled false gives unchecked,
        // non-premium gives true.
        items += TextCheckCell2Item(
            text = forkString(R.string.settings_stories_enable),
            isChecked =
                ForkPremiumHelper.isPremium() && settings.isSettingsEnabled ||
                !ForkPremiumHelper.isPremium(),
            isExpanded = isOptionsExpanded,
            selectedCount = getEnabledOptionsCount(),
            totalCount = 3,
            isLocked = !ForkPremiumHelper.isPremium(),
            onCheckBoxToggleAction = callback@{ cell ->
                if (!ForkPremiumHelper.isPremium()) {
                    // Redrawing after the shake puts the row back to its computed state, so a tap
                    // cannot leave it visually flipped.
                    cell.shake()
                    showPremiumRequiredBulletin()
                    listView.updateItems()

                    return@callback
                }

                // The master flag is flipped and each option is set to its new value.
                val enabled = !settings.isSettingsEnabled
                settings = settings.setSettingsEnabled(enabled).setPanelEnabled(enabled).setAvatarsEnabled(enabled).setAvatarsInProfileEnabled(enabled)

                // Tracked after the chain, so the event carries the new master value.
                AnalyticsManager.trackEvent(AnalyticsEvent.DisableStoriesChangeVisible(settings.isSettingsEnabled))

                listView.updateItems()
            },
            onClickAction = {
                isOptionsExpanded = !isOptionsExpanded
                listView.updateItems()
            }
        )

        // Collapsed by default, so these rows appear only after the master row's onClickAction
        // flips isOptionsExpanded.
        if (isOptionsExpanded) {
            items += CheckBoxCellItem(
                text = forkString(R.string.settings_stories_bar),
                isChecked =
                    ForkPremiumHelper.isPremium() && settings.isPanelEnabled ||
                    !ForkPremiumHelper.isPremium(),
                onClickAction = callback@{ cell ->
                    if (!ForkPremiumHelper.isPremium()) {
                        cell.shake()
                        showPremiumRequiredBulletin()
                        listView.updateItems()

                        return@callback
                    }

                    // Only the panel flag is toggled here; the master row's selectedCount is
                    // recomputed from all three flags on the next fill.
                    settings = settings.togglePanelEnabled().updateEnabled()
                    listView.updateItems()
                }
            )

            items += CheckBoxCellItem(
                text = forkString(R.string.settings_stories_avatars),
                isChecked =
                    ForkPremiumHelper.isPremium() && settings.isAvatarsEnabled ||
                    !ForkPremiumHelper.isPremium(),
                onClickAction = callback@{ cell ->
                    if (!ForkPremiumHelper.isPremium()) {
                        cell.shake()
                        showPremiumRequiredBulletin()
                        listView.updateItems()

                        return@callback
                    }

                    settings = settings.toggleAvatarsEnabled().updateEnabled()
                    listView.updateItems()
                }
            )

            items += CheckBoxCellItem(
                text = telegramString(R.string.PrivacyProfilePhoto),
                isChecked =
                    ForkPremiumHelper.isPremium() && settings.isAvatarsInProfileEnabled ||
                    !ForkPremiumHelper.isPremium(),
                onClickAction = callback@{ cell ->
                    if (!ForkPremiumHelper.isPremium()) {
                        cell.shake()
                        showPremiumRequiredBulletin()
                        listView.updateItems()

                        return@callback
                    }

                    settings = settings.toggleAvatarsInProfileEnabled().updateEnabled()
                    listView.updateItems()
                }
            )
        }

        items += TextInfoPrivacyCellItem(
            forkString(R.string.settings_stories_hint),
            false
        )
    }

    /**
     * Observers are registered before the base setup runs and removed in onFragmentDestroy, so
     * notifications cannot reach a destroyed fragment.
     */
    override fun onFragmentCreate(): Boolean {
        notificationCenter.addObservers(this, notificationIds)
        return super.onFragmentCreate()
    }

    override fun onFragmentDestroy() {
        notificationCenter.removeObservers(this, notificationIds)
        super.onFragmentDestroy()
    }

    /**
     * Other ids fall through; both premium ids only redraw, and the redraw re-evaluates isPremium
     * for every row.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.forkPremiumActivated,
            NotificationCenter.forkPremiumDeactivated -> listView.updateItems()
        }
    }

    /**
     * Counts the enabled options for the master row; panel on, avatars off and profile photo on
     * gives 1 + 0 + 1 = 2, shown against totalCount 3.
     */
    private fun getEnabledOptionsCount() =
        (if (settings.isPanelEnabled) 1 else 0) + (if (settings.isAvatarsEnabled) 1 else 0) + (if (settings.isAvatarsInProfileEnabled) 1 else 0)

    /**
     * The feature key passed to the bulletin is the literal lowercased to "disable_stories".
     */
    private fun showPremiumRequiredBulletin() {
        BulletinFactory.of(this)
            .createForkPremiumRequiredBulletin(this, "DISABLE_STORIES".lowercase())
            .show()
    }

    companion object
}
