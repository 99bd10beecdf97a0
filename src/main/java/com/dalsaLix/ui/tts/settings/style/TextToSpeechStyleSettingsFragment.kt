/*
 * Shows a settings list of text-to-speech voices or vibes, chosen by the style passed in, with
 * each entry as a radio row that has a play icon. Selecting or playing an entry is forwarded to a
 * presenter that is built through Koin and managed by Moxy. The presenter holds the lists and the
 * loading, playing, current and locked state. Whenever updateList or onResume calls updateItems,
 * the rows are rebuilt from that state through fillItems, and fillItems produces nothing until
 * onCreateView has run. Errors swap the list for a full-screen state layout with a retry button,
 * and choosing a provider opens a dialog in which a non-premium user sees OPEN_AI locked.
 */
package com.dalsaLix.ui.tts.settings.style

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.RadioCellWithRightIconItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.custom.state.GlobalStateLayout
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.resettableLazy

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.FlickerLoadingView
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.StickerEmptyView

class TextToSpeechStyleSettingsFragment(private val textToSpeechStyle: TextToSpeechStyle) :
    MvpFragment(), TextToSpeechStyleSettingsView, AdapterDelegate {

    /**
     * Set only at the end of onCreateView. Until then fillItems adds nothing, so an updateItems
     * call that arrives before the views exist produces an empty list.
     */
    private var isCreateViewCalled = false

    private val resourceManager: ResourceManager by inject()

    /**
     * The Koin-built presenter receives this fragment's style as its construction parameter.
     */
    private val presenter: TextToSpeechStyleSettingsPresenter by moxyPresenter {
        inject<TextToSpeechStyleSettingsPresenter> {
            parametersOf(
                textToSpeechStyle
            )
        }.value
    }

    /**
     * The views are built on first access. rootView must be available before the empty view,
     * because initStickerEmptyView adds its result to rootView.
     */
    private val rootView: FrameLayout by resettableLazy {
        initRootView()
    }
    private val listView: SimpleRecyclerListView by resettableLazy {
        initListView()
    }
    private val emptyView: StickerEmptyView by resettableLazy {
        initStickerEmptyView()
    }

    private val errorView: GlobalStateLayout by resettableLazy {
        initErrorView()
    }

    override fun showProviderPicker(
        items: List<TextToSpeechProviderSource>,
        selectedItem: TextToSpeechProviderSource,
        isPremium: Boolean,
    ) {
        val builder = AlertDialog.Builder(parentActivity)
            .setTitle(resourceManager.getString(R.string.text_to_voice_settings_provider))
        // Titles are mapped in the same order as items, so the index in forEachIndexed picks the
        // matching title for each cell.
        val ss = items.map {
            it.getTitle(resourceManager)
        }.toTypedArray()
        val linearLayout = LinearLayout(parentActivity)
        linearLayout.orientation = LinearLayout.VERTICAL

        builder.setView(linearLayout)

        // The dialog is created before the cells so that each click listener can dismiss it before
        // calling the presenter.
        val dialog = builder.create()
        items.forEachIndexed { index: Int, source: TextToSpeechProviderSource ->
            val cell = RadioColorCell(parentActivity)
            cell.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0)
            cell.tag = source
            cell.setCheckColor(
                Theme.getColor(Theme.key_radioBackground),
                Theme.getColor(Theme.key_dialogRadioBackgroundChecked)
            )
            cell.setTextAndValue(ss[index], source == selectedItem)
            // Only OPEN_AI is gated, and only for non-premium users. For example, with isPremium
            // false, tapping OPEN_AI calls onForbiddenProviderSelected, while tapping any other
            // source calls onProviderSelected.
            if (!isPremium && source == TextToSpeechProviderSource.OPEN_AI) {
                // mutate gives this cell a drawable whose state is not shared with other uses of
                // the lock resource.
                val drawable = ContextCompat.getDrawable(cell.context, R.drawable.mini_switch_lock)?.mutate()
                cell.setRadioIcon(drawable)
                cell.setOnClickListener {
                    dialog.dismiss()

                    presenter.onForbiddenProviderSelected(source)
                }
            } else {
                cell.setOnClickListener {
                    dialog.dismiss()
                    presenter.onProviderSelected(source)
                }
            }
            linearLayout.addView(cell)
        }
        builder.setNegativeButton(telegramString(R.string.Cancel), null)
        showDialog(dialog)
    }

    /**
     * Hides the list and shows the error layout in its place, and the retry button calls
     * presenter.retry. resetGlobalState reverses the visibility.
     */
    override fun showGlobalState(state: GlobalState) {
        listView.gone()
        errorView.visible()
        errorView.setInternalState(state)
        errorView.setRetryButtonClickListener(presenter::retry)
    }

    override fun resetGlobalState() {
        errorView.gone()
        listView.visible()
    }

    /**
     * Shows the bulletin for 5000 ms. Tapping its action button asks the presenter to change
     * provider.
     */
    override fun showChangeProviderBulletin(description: String, action: String) {
        BulletinFactory.of(this)
            .createSimpleBulletin(
                R.raw.info,
                description,
                action,
                5000,

                ) {
                presenter.changeProvider()
            }.show()
    }

    /**
     * The feature's enum name, lowercased, is passed as the identifier of the premium feature.
     */
    override fun showForkPremiumRequired(forkPremiumFeature: ForkPremiumFeatureData) {
        BulletinFactory.of(this)
            .createForkPremiumRequiredBulletin(
                this,
                forkPremiumFeature.name.lowercase()
            ).show()
    }

    override fun onCreateView(context: Context): View {
        // Reading the property forces the lazy views to be created. errorView is added first at
        // full size, and listView after it, so the two share the frame and their visibility
        // decides which one shows.
        val rootView = rootView
        setupActionBar()
        rootView.addView(errorView, LayoutHelper.createFrame(-1, -1))
        rootView.addView(listView)
        isCreateViewCalled = true
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the rows on every resume, so they match any presenter state that changed while
        // the screen was hidden.
        listView.updateItems()
    }

    override fun updateList() {
        listView.updateItems()
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        if (!isCreateViewCalled) return
        // When both lists are empty not even the header is added, so the list stays empty and its
        // empty view with the loading skeleton remains visible.
        if (presenter.voices.isEmpty() && presenter.vibes.isEmpty()) return
        items.add(HeaderCellItem(textToSpeechStyle.settingsHeaderText))

        // The when covers both styles and picks which presenter list fills the rows between the
        // header and the hint.
        when (textToSpeechStyle) {
            TextToSpeechStyle.VOICE -> fillVoiceItems(items)
            TextToSpeechStyle.VIBE -> fillVibeItems(items)
        }
        items.add(TextInfoPrivacyCellItem(textToSpeechStyle.hintText))
    }

    private fun fillVoiceItems(items: MutableList<SimpleItem>) {
        // Rows are matched to presenter state by type, not by identity. When isLocked is true,
        // every row is drawn locked and none is checked, even the current voice. When isLocked is
        // false, the row whose type equals currentVoice's type is checked.
        presenter.voices.forEach { ttsVoice ->
            items.add(
                RadioCellWithRightIconItem(
                    ttsVoice,
                    ttsVoice.name,
                    R.drawable.fork_volume_icon,
                    ttsVoice.type == presenter.loadingVoice?.type,
                    ttsVoice.type == presenter.playingVoice?.type,
                    presenter.isLocked,
                    !presenter.isLocked && ttsVoice.type == presenter.currentVoice?.type,
                    onClickAction = {
                        presenter.selectVoice(it as TTSVoice)
                    },
                    onRightIconClick = {
                        presenter.playVoice(it as TTSVoice)
                    }
                )
            )
        }
    }

    private fun fillVibeItems(items: MutableList<SimpleItem>) {
        // Mirrors fillVoiceItems, using the presenter's vibe list and vibe state.
        presenter.vibes.forEach { ttsVibe ->
            items.add(
                RadioCellWithRightIconItem(
                    ttsVibe,
                    ttsVibe.name,
                    R.drawable.fork_volume_icon,
                    ttsVibe.type == presenter.loadingVibe?.type,
                    ttsVibe.type == presenter.playingVibe?.type,
                    presenter.isLocked,
                    !presenter.isLocked && ttsVibe.type == presenter.currentVibe?.type,
                    onClickAction = {
                        presenter.selectVibe(it as TTSVibe)
                    },
                    onRightIconClick = {
                        presenter.playVibe(it as TTSVibe)
                    }
                )
            )
        }
    }

    /**
     * Only the back button, id -1, is handled, and it closes the fragment.
     */
    private fun setupActionBar() {
        with(actionBar) {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(textToSpeechStyle.titleText)
            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // -1 is the back button
                    if (id == -1) {
                        finishFragment()
                    }
                }
            })
        }
    }

    private fun initRootView(): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(toThemedColor(Theme.key_windowBackgroundGray))
        }
    }

    /**
     * The list receives this fragment as its adapter delegate, so its rows come from fillItems.
     */
    private fun initListView(): SimpleRecyclerListView {
        return SimpleRecyclerListView(context, this, resourceProvider).apply {
            setEmptyView(initStickerEmptyView())
        }
    }

    /**
     * Builds a hidden empty view that holds a ten-row flicker skeleton.
     */
    private fun initStickerEmptyView(): StickerEmptyView {
        val skeletonView = FlickerLoadingView(context).apply {
            setViewType(FlickerLoadingView.TTS_SETTINGS_STYLE_TYPE)
            setItemsCount(10)
        }
        // The view adds itself to rootView. The skeleton is inserted at child index 0, behind the
        // view's own children, and showProgress(true, false) starts the view in its progress
        // state.
        return StickerEmptyView(context, skeletonView, IdFabric.CustomType.FORK_STICKER_TYPE_GENERAL).also {
            rootView.addView(it)
            it.title.text = telegramString(R.string.NoResult)
            it.subtitle.gone()
            it.gone()
            (it.addView(skeletonView, 0))
            it.showProgress(true, false)
        }
    }

    /**
     * Starts hidden and becomes visible only through showGlobalState.
     */
    private fun initErrorView(): GlobalStateLayout {
        return GlobalStateLayout(context).apply {
            gone()
            setBackgroundColor(toThemedColor(Theme.key_windowBackgroundWhite))
        }
    }

}
