/*
 * Shows a text-to-speech settings screen with rows for the current provider, voice and vibe, and
 * passes every tap to the presenter, which answers through the view callbacks below. onCreateView
 * sets up the action bar, puts the list inside the root frame and then raises a flag. fillItems
 * builds no rows until that flag is set. The list is created with this fragment as its adapter
 * delegate, so fillItems supplies the rows that updateList refreshes. The provider picker is a
 * dialog of radio cells, and for non-premium users the OPEN_AI entry is locked.
 */
package com.dalsaLix.ui.tts.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.ui.tts.settings.style.TextToSpeechStyleSettingsFragment
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper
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

/**
 * The source is used only as the parameter for creating the presenter.
 */
class TextToSpeechSettingsFragment(source: AnalyticsEvent.TTSSettingsOpened.Source) : MvpFragment(),
    TextToSpeechSettingsView, AdapterDelegate {

    companion object {
        @JvmStatic
        fun newInstance(source: AnalyticsEvent.TTSSettingsOpened.Source) =
            TextToSpeechSettingsFragment(source)
    }

    /**
     * Becomes true only after the list has been attached in onCreateView, so earlier calls to
     * fillItems return without adding rows.
     */
    private var isCreateViewCalled = false

    private val resourceManager: ResourceManager by inject()

    /**
     * Koin resolves the presenter with source as its injection parameter, and Moxy owns the
     * instance that this delegate returns.
     */
    private val presenter: TextToSpeechSettingsPresenter by moxyPresenter {
        inject<TextToSpeechSettingsPresenter> { parametersOf(source) }.value
    }

    /**
     * Both views are created from the fragment's context the first time they are used, which
     * normally happens in onCreateView.
     */
    private val rootView: FrameLayout by resettableLazy { initRootView() }
    private val listView: SimpleRecyclerListView by resettableLazy { initListView() }

    override fun showProviderPicker(
        items: List<TextToSpeechProviderSource>,
        selectedItem: TextToSpeechProviderSource,
        isPremium: Boolean
    ) {
        val builder = AlertDialog.Builder(parentActivity).apply {
            setTitle(forkString(R.string.text_to_voice_settings_provider))
        }

        // The titles are built in the same order as items, so cells[index] matches the item at
        // that index in the loop below.
        val cells = items.map { item ->
            item.getTitle(resourceManager)
        }.toTypedArray()

        val linearLayout = LinearLayout(parentActivity).apply {
            orientation = LinearLayout.VERTICAL
        }
        builder.setView(linearLayout)

        // The dialog is created before the cells so that their click listeners can close it.
        val dialog = builder.create()

        items.forEachIndexed { index, item ->
            val cell = RadioColorCell(parentActivity).apply {
                setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0)
                tag = item
                setCheckColor(
                    Theme.key_radioBackground.toThemedColor(),
                    Theme.key_dialogRadioBackgroundChecked.toThemedColor()
                )
                // Only the entry equal to selectedItem starts out checked.
                setTextAndValue(cells[index], item == selectedItem)
            }

            // Without premium, OPEN_AI still appears but shows a lock icon, and tapping it reports
            // a forbidden choice instead of selecting it.
            if (!isPremium && item == TextToSpeechProviderSource.OPEN_AI) {
                val drawable = ContextCompat.getDrawable(cell.context, R.drawable.mini_switch_lock)
                // mutate gives this cell its own copy of the drawable's state, so changes made to
                // it do not affect other users of the same resource.
                cell.setRadioIcon(drawable?.mutate())

                cell.setOnClickListener {
                    // Each tap closes the dialog before telling the presenter, so the picker is
                    // never left open behind whatever the presenter shows next.
                    dialog.dismiss()
                    presenter.onForbiddenProviderSelected(item)
                }
            } else {
                cell.setOnClickListener {
                    dialog.dismiss()
                    presenter.onProviderSelected(item)
                }
            }

            linearLayout.addView(cell)
        }

        builder.setNegativeButton(telegramString(R.string.Cancel), null)
        showDialog(dialog)
    }

    override fun openTextToSpeechStyleSettings(textToSpeechStyle: TextToSpeechStyle) {
        presentFragment(TextToSpeechStyleSettingsFragment(textToSpeechStyle))
    }

    /**
     * The feature's enum name, in lowercase, is passed as the key for the premium bulletin.
     */
    override fun showForkPremiumRequired(forkPremiumFeature: ForkPremiumFeatureData) {
        BulletinFactory
            .of(this)
            .createForkPremiumRequiredBulletin(this, forkPremiumFeature.name.lowercase())
            .show()
    }

    override fun onCreateView(context: Context): View {
        setupActionBar()

        rootView.addView(listView)

        isCreateViewCalled = true

        return rootView
    }

    override fun onResume() {
        super.onResume()

        presenter.onResume()
    }

    override fun updateList() {
        listView.updateItems()
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // Before the view exists this adds nothing, so the list stays empty.
        if (!isCreateViewCalled) return

        // This adds seven rows in a fixed order: a provider header, provider row and hint, then a
        // style header, voice row, vibe row and hint.
        items += HeaderCellItem(forkString(R.string.text_to_voice_settings_provider_header))
        items += TextSettingsCellItem(
            text = forkString(R.string.text_to_voice_settings_provider),
            valueText = TextToSpeechHelper.provideCurrentProviderSource().getTitle(resourceManager),
        ) {
            presenter.onProviderClick()
        }
        items += TextInfoPrivacyCellItem(forkString(R.string.text_to_voice_settings_provider_hint))

        items += HeaderCellItem(forkString(R.string.text_to_voice_settings_style_header))
        items += TextSettingsCellItem(
            text = forkString(R.string.text_to_voice_settings_voice),
            valueText = presenter.currentVoiceName
        ) {
            presenter.onVoiceClick()
        }
        items += TextSettingsCellItem(
            text = forkString(R.string.text_to_voice_settings_vibe),
            valueText = presenter.currentVibeName
        ) {
            presenter.onVibeClick()
        }

        items += TextInfoPrivacyCellItem(forkString(R.string.text_to_voice_settings_vibe_hint))
    }

    private fun setupActionBar() {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back)
        actionBar.setAllowOverlayTitle(true)
        actionBar.setTitle(forkString(R.string.fork_premium_text_to_voice_title))
        actionBar.setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
            override fun onItemClick(id: Int) {
                // The back arrow set above is handled as item id -1 and closes the screen. Other
                // ids are ignored.
                if (id == -1) {
                    finishFragment()
                }
            }
        })
    }

    private fun initRootView(): FrameLayout {
        return FrameLayout(context).apply {
            setBackgroundColor(Theme.key_windowBackgroundGray.toThemedColor())
        }
    }

    /**
     * Passing this fragment as the delegate is what connects the list to fillItems.
     */
    private fun initListView(): SimpleRecyclerListView {
        return SimpleRecyclerListView(context, this)
    }

}
