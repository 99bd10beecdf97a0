/*
 * Serves as the base for per-account settings pages, where each subclass supplies a title,
 * readSettings, saveSettings and the rows of its list. Settings are read when the fragment is
 * created. They are saved when another fragment opens above and again on destroy. A flag makes the
 * next onResume read them again before the rows are rebuilt. The root and list views are built
 * lazily, and the getters below fetch each manager and its settings through the current account.
 */
package com.dalsaLix.fork.ui.fragment

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.fork.controller.ForkController
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.AllDialogsTabManager
import com.dalsaLix.fork.manager.ChatAttachAlertManager
import com.dalsaLix.fork.manager.ContextMenuManager
import com.dalsaLix.fork.manager.GroupMemberActionsManager
import com.dalsaLix.fork.manager.MultiPanelManager
import com.dalsaLix.fork.manager.OtherManager
import com.dalsaLix.fork.manager.ReactionsManager
import com.dalsaLix.fork.manager.RecentDialogsManager
import com.dalsaLix.fork.manager.StoriesManager
import com.dalsaLix.fork.manager.TelegramPremiumManager
import com.dalsaLix.fork.manager.TemplatesManager
import com.dalsaLix.fork.manager.TextFormattingManager
import com.dalsaLix.fork.manager.UnreadDialogsNavigationManager
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.model.settings.all_dialogs_tab.AllDialogsTabSettings
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings
import com.dalsaLix.fork.model.settings.context_menu.ContextMenuSettings
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionsSettings
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelSettings
import com.dalsaLix.fork.model.settings.reactions.ReactionsSettings
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsSettings
import com.dalsaLix.fork.model.settings.stories.StoriesSettings
import com.dalsaLix.fork.model.settings.telegram_premium.TelegramPremiumSettings
import com.dalsaLix.fork.model.settings.templates.TemplatesSettings
import com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme

abstract class BaseAccountSettingsFragment : MvpFragment(), AdapterDelegate {

    /**
     * Both views are built on first access, and the list view gets this fragment as its delegate.
     */
    protected val rootView: FrameLayout by resettableLazy { initRootView() }
    val listView: SimpleRecyclerListView by resettableLazy { initListView() }

    // The account's feature managers and their settings, which the pages read and save.
    val forkController: ForkController
        get() = currentAccount.forkController()
    val otherManager: OtherManager
        get() = forkController.otherManager
    /**
     * Each settings getter reads the manager's settings on every access, so readSettings gets
     * whatever the manager holds at that moment. The open ones let a subclass supply its settings
     * from elsewhere.
     */
    open val otherSettings: OtherSettings
        get() = otherManager.settings
    val multiPanelManager: MultiPanelManager
        get() = forkController.multiPanelManager
    open val multiPanelSettings: MultiPanelSettings
        get() = multiPanelManager.settings
    val unreadDialogsNavigationManager: UnreadDialogsNavigationManager
        get() = forkController.unreadDialogsNavigationManager
    open val unreadDialogsNavigationSettings: UnreadDialogsNavigationSettings
        get() = unreadDialogsNavigationManager.settings
    val templatesManager: TemplatesManager
        get() = forkController.templatesManager
    open val templatesSettings: TemplatesSettings
        get() = templatesManager.settings
    val textFormattingManager: TextFormattingManager
        get() = forkController.textFormattingManager
    val textFormattingSettings: TextFormattingSettings
        get() = textFormattingManager.settings
    val recentDialogsManager: RecentDialogsManager
        get() = forkController.recentDialogsManager
    val recentDialogsSettings: RecentDialogsSettings
        get() = recentDialogsManager.settings
    val reactionsManager: ReactionsManager
        get() = forkController.reactionsManager
    val reactionsSettings: ReactionsSettings
        get() = reactionsManager.settings
    val groupMemberActionsManager: GroupMemberActionsManager
        get() = forkController.groupMemberActionsManager
    val groupMemberActionsSettings: GroupMemberActionsSettings
        get() = groupMemberActionsManager.settings
    val chatAttachAlertManager: ChatAttachAlertManager
        get() = forkController.chatAttachAlertManager
    val chatAttachAlertSettings: ChatAttachAlertSettings
        get() = chatAttachAlertManager.settings
    val allDialogsTabManager: AllDialogsTabManager
        get() = forkController.allDialogsTabManager
    val allDialogsTabSettings: AllDialogsTabSettings
        get() = allDialogsTabManager.settings
    val contextMenuManager: ContextMenuManager
        get() = forkController.contextMenuManager
    val contextMenuSettings: ContextMenuSettings
        get() = contextMenuManager.settings
    val telegramPremiumManager: TelegramPremiumManager
        get() = forkController.telegramPremiumManager
    val telegramPremiumSettings: TelegramPremiumSettings
        get() = telegramPremiumManager.settings
    val storiesManager: StoriesManager
        get() = forkController.storiesManager
    val storiesSettings: StoriesSettings
        get() = storiesManager.settings

    /**
     * Sets the back image and the title, and handles only item id -1, which closes the page.
     */
    protected fun setupActionBar() {
        with(actionBar) {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(getActionBarTitle())

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    when (id) {
                        -1 -> finishFragment()
                    }
                }
            })
        }
    }

    /**
     * Attaches the list to the root, sets up the action bar and lets the action bar adapt its
     * background to the list.
     */
    override fun onCreateView(context: Context): View {
        rootView.apply {
            setupActionBar()
            addView(listView)

            actionBar.setAdaptiveBackground(listView)
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Set only after a page opened above, so settings saved there are read back here before
        // the rows are rebuilt; the list is rebuilt on every resume regardless.
        if (reloadOnResume) {
            reloadOnResume = false
            readSettings()
        }
        listView.updateItems()
    }

    override fun onFragmentCreate(): Boolean {
        // Settings are read before the superclass call, so they are ready before any view asks for
        // rows.
        readSettings()

        return super.onFragmentCreate()
    }

    override fun shouldDeferResumePreviousFragmentAfterDestroying() = true

    /**
     * Saving before another page covers this one lets that page read these edits; the flag then
     * makes onResume reload, picking up whatever that page saved.
     */
    override fun onFragmentOpenAbove() {
        saveSettings()
        reloadOnResume = true
    }

    /**
     * True only between onFragmentOpenAbove and the next onResume.
     */
    private var reloadOnResume = false

    override fun onFragmentDestroy() {
        // Edits are saved on destroy before the superclass tears down the fragment.
        saveSettings()
        super.onFragmentDestroy()
    }

    /**
     * Title shown in the action bar by setupActionBar.
     */
    abstract fun getActionBarTitle(): String?

    abstract fun readSettings()

    /**
     * Called on destroy and whenever another page opens above, so it can run more than once per
     * fragment.
     */
    abstract fun saveSettings()

    /**
     * Gray window background from the current theme.
     */
    private fun initRootView(): FrameLayout =
        FrameLayout(context)
            .apply { setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray)) }

    private fun initListView(): SimpleRecyclerListView =
        SimpleRecyclerListView(context, this).apply { setSections() }
}
