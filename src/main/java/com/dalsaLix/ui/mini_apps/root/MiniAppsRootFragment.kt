/*
 * Runs the mini apps screen: an action bar with add and search items, a two-tab pager (all and
 * recent) managed by an injected navigation router, and a search result list that takes the
 * pager's place while search is open. User input goes to the Moxy presenter, and the presenter
 * answers through the MiniAppsRootView methods such as renderItems, setSearchVisibility and
 * showDialogAboutAddingMiniApp. Resume, pause, view destruction, activity results and theme
 * descriptions are passed on to every fragment in the router's screen stack. Views are built in
 * onCreateView before onViewReady asks the presenter to set up the router, and
 * onSetupNavigationRouter then hands the tabs to the router and wires the pager.
 */
package com.dalsaLix.ui.mini_apps.root

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric.Menu
import com.dalsaLix.di.module.COMMON_TABS_NAVIGATOR
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.TabbedFragmentPage
import com.dalsaLix.fork.utils.TabbedViewPagerDelegate
import com.dalsaLix.model.dialog.AnimatedSpannableDialogModel
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.model.mini_apps.MiniAppsNavigationTab
import com.dalsaLix.navigation.common.configuration.NavigationConfiguration
import com.dalsaLix.navigation.common.configuration.NavigationViewConfiguration
import com.dalsaLix.navigation.common.router.base.BaseNavigationRouter
import com.dalsaLix.navigation.common.router.base.NavigationRouter
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.common.LightStatusBarResourceProvider
import com.dalsaLix.ui.mini_apps.all.MiniAppsAllFragment
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsDiffCallback
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsRecycleAdapter
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsFragment
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsTabFragment
import com.dalsaLix.ui.mini_apps.recent.MiniAppsRecentFragment
import com.dalsaLix.utils.dialogs.showBottomSheetDialogWithAnimation
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.recyclerview.VerticalItemDecorator

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.R
import org.telegram.messenger.browser.Browser
import org.telegram.messenger.databinding.ForkFragmentRootMiniAppsBinding
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.ViewPagerFixed

class MiniAppsRootFragment : BaseMiniAppsFragment(),
    MiniAppsRootView,
    NavigationViewConfiguration,
    TabbedViewPagerDelegate<TabbedFragmentPage> {

    /**
     * Created in setupActionBar, so both stay null until onCreateView runs; addMenuItem is hidden
     * while search results are shown.
     */
    private var searchMenuItem: ActionBarMenuItem? = null
    private var addMenuItem: ActionBarMenuItem? = null

    private val resourceManager: ResourceManager by inject()

    /**
     * The router is resolved with the COMMON_TABS_NAVIGATOR qualifier and the parameter true; its
     * screen stack is the set of child fragments this class forwards events to.
     */
    private val navigationRouter: NavigationRouter<BaseMiniAppsTabFragment> by inject(
        qualifier = COMMON_TABS_NAVIGATOR
    ) {
        parametersOf(true)
    }

    private val presenter by moxyPresenter { inject<MiniAppsRootPresenter>().value }

    /**
     * Built on first access, which also creates the child fragment instances once; list index
     * equals pager position.
     */
    private val pageTabs by lazy { initPageTabs() }
    private val binding by resettableLazy { ForkFragmentRootMiniAppsBinding.inflate(layoutInflater) }

    private val miniAppsRecycleAdapter by inject<MiniAppsRecycleAdapter>()

    /**
     * Assigned in setupRecycleView; reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var decorator: VerticalItemDecorator

    /**
     * The action bar and its menu are created before setupColors, because setupColors recolours
     * the items that setupActionBar adds.
     */
    override fun onCreateView(context: Context): View {
        resourceProvider = LightStatusBarResourceProvider()
        setupActionBar()
        setupListeners()
        setupRecycleView()
        setupColors()
        return binding.root
    }

    override fun onViewReady() {
        presenter.setupNavigationRouter()
    }

    /**
     * Handles the result itself first, then gives every stacked child fragment the same request
     * and result codes.
     */
    override fun onActivityResultFragment(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultFragment(requestCode, resultCode, data)
        val screenStack = navigationRouter.screenStack
        screenStack.forEach { it.onActivityResultFragment(requestCode, resultCode, data) }
    }

    override fun onFragmentDestroy() {
        navigationRouter.clean()
        super.onFragmentDestroy()
    }

    /**
     * Detaching the adapter lets the RecyclerView release the injected adapter before the view
     * goes; children get onDestroyView before this fragment's own teardown.
     */
    override fun onDestroyView() {
        binding.recycleMiniApps.adapter = null
        val screenStack = navigationRouter.screenStack
        screenStack.forEach { it.onDestroyView() }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val screenStack = navigationRouter.screenStack
        screenStack.forEach { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        val screenStack = navigationRouter.screenStack
        screenStack.forEach { it.onPause() }
    }

    /**
     * Scrolls the tab strip only when the pager is not already there, e.g. position 1 scrolls to
     * the tab whose id is R.id.mini_apps_recent.
     */
    override fun onTabSelected(position: Int) {
        if (binding.miniAppsPager.pager.currentPosition != position) {
            binding.miniAppsPager.tabsView.scrollToTab(pageTabs[position].id, position)
        }
    }

    /**
     * The router gets a mutable copy of pageTabs, so later changes made by the router do not alter
     * this fragment's list.
     */
    override fun onSetupNavigationRouter() {
        navigationRouter.init(
            NavigationConfiguration(
                fragment = this,
                tabs = pageTabs.toMutableList()
            )
        )
        // This fragment acts as the pager's delegate, supplying the pages through getPages and
        // receiving onPageChanged.
        binding.miniAppsPager.apply {
            init(
                viewPagerDelegate = this@MiniAppsRootFragment,
                tabType = ViewPagerFixed.TabsView.TabType.TITLE
            )
            tabsView.apply {
                elevation = 2.dpToPx().toFloat()
                setColors(
                    Theme.key_profile_tabSelectedLine,
                    Theme.key_profile_tabSelectedText,
                    Theme.key_profile_tabText,
                    Theme.key_profile_tabSelector,
                    Theme.key_windowBackgroundWhite
                )
            }
        }
    }

    override fun isLightStatusBar(): Boolean {
        // A background luminance above 0.7 gives a light status bar: white (luminance 1.0) returns
        // true, while a dark theme background near 0 returns false.
        return ColorUtils.calculateLuminance(getThemedColor(Theme.key_windowBackgroundWhite)) > 0.7f
    }

    override fun isSwipeBackEnabled(event: MotionEvent): Boolean {
        // Swipe-back is allowed only when the pager says so, which keeps horizontal swipes between
        // tabs from closing the screen.
        return binding.miniAppsPager.isSwipeBackEnabled
    }

    override fun getPages(): List<TabbedFragmentPage> {
        return pageTabs.map { it.page }
    }

    override fun onPageChanged(
        oldPage: TabbedFragmentPage,
        newPage: TabbedFragmentPage,
        oldPosition: Int,
        newPosition: Int
    ) {
        // Only the new position is reported, so the presenter learns which tab is current and not
        // how the change happened.
        presenter.selectTab(newPosition)
    }

    override fun getFragmentContainer(): ViewGroup = binding.root

    /**
     * The background entry's callback redraws every list item and reapplies setupColors when the
     * theme changes; the pager's and each child fragment's descriptions are added after it.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val themeDescriptions = arrayListOf(
            ThemeDescription(
                binding.root,
                ThemeDescription.FLAG_BACKGROUND, null, null, null, {
                    miniAppsRecycleAdapter.notifyDataSetChanged()
                    setupColors()
                }, Theme.key_windowBackgroundWhite
            )
        )
        themeDescriptions.addAll(binding.miniAppsPager.themeDescription)
        navigationRouter.screenStack.forEach {
            themeDescriptions.addAll(it.getThemeDescriptions())
        }
        return themeDescriptions
    }

    /**
     * The sheet's action button leads back to the presenter through onWriteToSupportClick.
     */
    override fun showDialogAboutAddingMiniApp(model: AnimatedSpannableDialogModel) {
        showBottomSheetDialogWithAnimation(
            model = model,
            onActionButtonClicked = { presenter.onWriteToSupportClick() }
        )
    }

    override fun goToSupport(supportLink: String) {
        Browser.openUrl(context, supportLink)
    }

    /**
     * The item animator is switched off whenever the new list begins with a placeholder. It is
     * turned back on only when it is null and the adapter's current (old) first item is real data.
     * Example: placeholders arrive, so it becomes null. Real data replaces the placeholders, but
     * the old first item is a placeholder, so the animator stays null and the swap is not
     * animated. The next data update finds real data already shown and installs a
     * DefaultItemAnimator.
     */
    override fun renderItems(items: List<BaseNode>) {
        val recycle = binding.recycleMiniApps

        if (items.isNotEmpty() && items.first() is MiniAppItem.Placeholder) {
            recycle.itemAnimator = null
        } else if (recycle.itemAnimator == null && miniAppsRecycleAdapter.itemCount > 0 && miniAppsRecycleAdapter.getItem(0) !is MiniAppItem.Placeholder) {
            recycle.itemAnimator = DefaultItemAnimator()
        }

        // The list is replaced through the diff callback set in setupRecycleView, so only changed
        // rows are rebound.
        miniAppsRecycleAdapter.setDiffNewData(items.toMutableList())

        setupMiniAppsViewTracker(items, recycle, miniAppsRecycleAdapter) { presenter.trackMiniAppView(it as MiniAppItem.Data) }
    }

    /**
     * Search mode and tab mode are exclusive. True hides the pager and add item, shows the result
     * list and turns on the action bar shadow; false does the reverse.
     */
    override fun setSearchVisibility(isVisible: Boolean) {
        binding.miniAppsPager.visibility = if (isVisible) View.GONE else View.VISIBLE
        binding.recycleMiniApps.visibility = if (isVisible) View.VISIBLE else View.GONE

        actionBar.castShadows = isVisible
        addMenuItem?.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    override fun showError(message: String) {
        BulletinFactory.of(this)
            .createForkErrorBulletin(message)
            .show(true)
    }

    /**
     * The list starts without an animator so the first placeholder render is not animated;
     * renderItems manages it from then on.
     */
    private fun setupRecycleView() {
        binding.recycleMiniApps.apply {
            itemAnimator = null

            miniAppsRecycleAdapter.globalStateProvider.setMatchParentHeight(true)
            miniAppsRecycleAdapter.setDiffCallback(MiniAppsDiffCallback())

            // One shared FlickerLoadingView in mini-app cell style is given to the adapter's
            // placeholder provider to draw loading rows with theme colours.
            miniAppsRecycleAdapter.miniAppPlaceholderProvider.globalFlickerLoadingView = (
                FlickerLoadingView(parentActivity)
                    .also { flickerLoadingView ->
                        flickerLoadingView.viewType = FlickerLoadingView.MINI_APP_TYPE
                        flickerLoadingView.setIsSingleCell(true)
                        flickerLoadingView.setIgnoreHeightCheck(false)
                        flickerLoadingView.setColors(
                            Theme.key_windowBackgroundWhite,
                            Theme.key_listSelector,
                            Theme.key_listSelector
                        )
                    }
            )

            adapter = miniAppsRecycleAdapter

            // Row spacing is the mini app avatar dimension plus 17dp, converted to pixels.
            decorator = VerticalItemDecorator(resources.getDimensionPixelSize(R.dimen.mini_app_avatar_size) + 17.dpToPx())

            addItemDecoration(decorator)
            layoutManager = LinearLayoutManager(parentActivity)
        }
    }

    /**
     * Tab order sets pager positions: 0 is all, 1 is recent. Each page finds its view by casting
     * the router to BaseNavigationRouter, which throws ClassCastException if another router type
     * is injected. The recent fragment gets presenter::selectMiniAppsTab as a callback.
     */
    private fun initPageTabs(): List<MiniAppsNavigationTab> {
        return listOf(
            MiniAppsNavigationTab(
                R.id.mini_apps_all,
                page = TabbedFragmentPage(
                    resourceManager.getString(R.string.mini_apps_all),
                    fragment = MiniAppsAllFragment.newInstance(this),
                    provideViewAction = {
                        (navigationRouter as BaseNavigationRouter<BaseMiniAppsTabFragment>).getViewByFragmentId(
                            R.id.mini_apps_all
                        )
                    }
                )
            ),
            MiniAppsNavigationTab(
                R.id.mini_apps_recent,
                page = TabbedFragmentPage(
                    resourceManager.getString(R.string.mini_apps_recent),
                    fragment = MiniAppsRecentFragment.newInstance(this, presenter::selectMiniAppsTab),
                    provideViewAction = {
                        (navigationRouter as BaseNavigationRouter<BaseMiniAppsTabFragment>).getViewByFragmentId(
                            R.id.mini_apps_recent
                        )
                    }
                )
            )
        )
    }

    /**
     * Runs on every theme change as well as at creation, and also sets the search cursor and
     * search text colours that setupActionBar leaves alone.
     */
    private fun setupColors() {
        binding.root.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))
        actionBar.apply {
            setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))
            setItemsColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), true)
            setItemsColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), false)
            setItemsBackgroundColor(getThemedColor(Theme.key_actionBarWhiteSelector), false)

            setSearchCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            setTitleColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))

            // The second argument picks what is coloured; the hint is drawn in the grey text
            // colour.
            setSearchTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), false)
            setSearchTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), true)
        }
    }

    /**
     * Sets up the action bar from scratch; item colours differ for the search state (true) and the
     * normal state (false).
     */
    private fun setupActionBar() {
        actionBar.apply {
            castShadows = false
            setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))

            setItemsColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), true)
            setItemsColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), false)
            setItemsBackgroundColor(getThemedColor(Theme.key_actionBarWhiteSelector), false)

            setTitleColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))

            setBackButtonImage(R.drawable.ic_ab_back)
            setTitle(resourceManager.getString(R.string.drawer_mini_apps))
            setAllowOverlayTitle(true)

            val menu = actionBar.createMenu()

            addMenuItem = menu.addItem(Menu.ADD_ITEM, R.drawable.msg_add)

            // The search field forwards expand, collapse and every text change to the presenter,
            // which decides when setSearchVisibility and renderItems are called.
            searchMenuItem = menu.addItem(Menu.SEARCH, R.drawable.fork_ic_ab_search)
                .setIsSearchField(true, false)
                .setActionBarMenuItemSearchListener(object :
                    ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    override fun onSearchExpand() {
                        presenter.onSearchExpand()
                    }

                    override fun onSearchCollapse() {
                        presenter.onSearchCollapse()
                    }

                    override fun onTextChanged(editText: EditText) {
                        presenter.onSearch(editText.text.toString())
                    }
                })
                .also {
                    it.setSearchFieldHint(telegramString(R.string.Search))
                }

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // An id of -1 comes from the back button and closes the screen; the add item
                    // asks the presenter, which can answer with showDialogAboutAddingMiniApp.
                    when (id) {
                        -1 -> finishFragment()
                        Menu.ADD_ITEM -> {
                            presenter.wantToAddMiniApp()
                        }
                    }
                }
            })
        }
    }

    /**
     * Placeholder rows are ignored: only MiniAppItem.Data entries open a bot on row click, or a
     * mini app when button_action inside the row is clicked.
     */
    private fun setupListeners() {
        miniAppsRecycleAdapter.setOnItemClickListener { _, _, position ->
            val node = miniAppsRecycleAdapter.data[position] as BaseNode
            if (node is MiniAppItem.Data) {
                presenter.openBot(node)
            }
        }

        miniAppsRecycleAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.button_action -> {
                    val node = miniAppsRecycleAdapter.data[position] as BaseNode
                    if (node is MiniAppItem.Data) {
                        presenter.openMiniApp(node)
                    }
                }
            }
        }
    }

    /**
     * Child tab fragments that ask for their parent get this fragment.
     */
    override fun getParentFragment(): BaseFragment = this

    companion object {
        fun newInstance(): MiniAppsRootFragment {
            return MiniAppsRootFragment()
        }
    }
}
