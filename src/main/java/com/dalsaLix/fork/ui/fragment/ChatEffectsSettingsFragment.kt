/*
 * Builds a settings screen for chat decoration effects: a pinned header (effect preview, on/off
 * toggle, divider) floats above a RecyclerView whose first row is a blank padding item as tall as
 * that header. As the list scrolls, the header collapses. The preview's visible height shrinks
 * from an expanded to a collapsed height, and the toggle and divider slide up by the same offset.
 * readSettings loads state from DecorationEffectProvider, fillItems turns that state into rows,
 * and saveSettings writes it back and posts checkChatEffects. Turning the feature on from off
 * always passes through a performance warning dialog. When picking an effect adds or removes the
 * intensity rows, the tapped row's screen position and the header collapse are restored.
 */
package com.dalsaLix.fork.ui.fragment

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.IntSliderItem
import com.dalsaLix.fork.recycler.item.base.RadioCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.ui.common.effects.EffectPreviewCell
import com.dalsaLix.utils.common.DecorationEffectProvider
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.Utilities
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioCell
import org.telegram.ui.Cells.SlideIntChooseView
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Keeps all settings state in memory fields until saveSettings runs; every user action rebuilds
 * the rows through fillItems and refreshes the pinned header.
 */
class ChatEffectsSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * The header views live outside the RecyclerView and are reached from onCreateView, the layout
     * listeners and updatePinnedViews.
     */
    private val effectPreviewCell by resettableLazy { EffectPreviewCell(context) }
    private val dividerView by resettableLazy {
        View(context).apply {
            setBackgroundColor(Theme.key_divider.toThemedColor())
        }
    }
    /**
     * When the feature is on, a click turns it off directly. When it is off, a click opens the
     * warning dialog, and the dialog's OK button then calls applyToggle.
     */
    private val toggleCell by resettableLazy {
        TextCheckCell(context).apply {
            setType(1)
            setTextAndCheck(
                forkString(R.string.settings_chat_effects_title),
                isFeatureEnabled,
                false
            )
            safeThrottledClick {
                if (isFeatureEnabled) {
                    applyToggle()
                } else {
                    showPerformanceWarningDialog()
                }
            }
        }
    }
    /**
     * selectedEffect stays set while the feature is off, so radio checks and the preview also test
     * isFeatureEnabled. lastSelectedEffect is what re-enabling restores.
     */
    private var selectedEffect: ChatEffectType? = null
    private var isFeatureEnabled: Boolean = false
    private var lastSelectedEffect: ChatEffectType? = null
    /**
     * Percent form of the provider's multiplier; 100 means 1.0. The slider offers 50 to 200 in
     * steps of 10.
     */
    private var intensityPercent = 100
    /**
     * Measured header height, used as the height of the list's top padding row so the first real
     * row starts just below the header.
     */
    private var expandedHeaderHeightPx = 0
    /**
     * Last clamped offset applied to the header, captured before a rebind so the collapse can be
     * held steady across it.
     */
    private var currentCollapseOffsetPx = 0
    /**
     * When non-null, this overrides the scroll-derived offset. It is cleared by
     * normalizeRestoredScroll or when the user starts dragging.
     */
    private var forcedCollapseOffsetPx: Int? = null
    private var isLandscapeLayout = false

    override fun getActionBarTitle(): String = forkString(R.string.settings_chat_effects_title)

    override fun onCreateView(context: Context): View {
        setupActionBar()

        val headerContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            elevation = AndroidUtilities.dp(4f).toFloat()
            addView(
                effectPreviewCell,
                LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                toggleCell,
                LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                dividerView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT.toFloat(),
                    0.5f
                )
            )
        }

        // Must run before the list is filled, because TopPaddingItem takes its height from
        // expandedHeaderHeightPx.
        prepareInitialHeaderState(headerContainer)

        // The list is added first and the header second, so the header draws over the list; the
        // padding row keeps content from starting underneath it.
        val container = FrameLayout(context).apply {
            addView(
                listView,
                LayoutHelper.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                headerContainer,
                LayoutHelper.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        rootView.addView(container)
        configurePreviewBehavior(container, headerContainer)
        updatePinnedViews()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        updatePinnedViews()
    }

    /**
     * A null active effect means the feature is off. The multiplier is truncated to a whole
     * percent, e.g. 1.5 becomes 150.
     */
    override fun readSettings() {
        selectedEffect = DecorationEffectProvider.activeEffectType
        isFeatureEnabled = selectedEffect != null
        intensityPercent = (DecorationEffectProvider.effectIntensityMultiplier * 100).toInt()
        lastSelectedEffect = selectedEffect
    }

    /**
     * When disabled, null is written, so the chosen effect survives only in memory; an intensity
     * of 150 is stored as 1.5f.
     */
    override fun saveSettings() {
        DecorationEffectProvider.activeEffectType = if (isFeatureEnabled) selectedEffect else null
        DecorationEffectProvider.effectIntensityMultiplier = intensityPercent / 100f
        notificationCenter.postNotificationName(NotificationCenter.checkChatEffects)
    }

    /**
     * Row order must match getEffectPosition: 2 top rows (padding and divider), then 3 intensity
     * rows when shown, then 1 list header, then one radio row per effect in ordinal order.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            TopPaddingItem(expandedHeaderHeightPx),
            DividerCellItem()
        )

        // The intensity rows appear only while enabled and only for effects that support
        // intensity.
        if (isFeatureEnabled && selectedEffect?.hasIntensitySupport == true) {
            items.addAll(
                HeaderCellItem(forkString(R.string.settings_chat_effects_intensity)),
                IntSliderItem(
                    value = intensityPercent,
                    options = SlideIntChooseView.Options.make(
                        0,
                        INTENSITY_STEPS,
                        1
                    ) { _, value -> "$value%" },
                    onChanged = Utilities.Callback { value ->
                        if (intensityPercent != value) {
                            // Rebinds only on a real change, and the preview is recreated with the
                            // new multiplier.
                            intensityPercent = value
                            updateAll()
                        }
                    }
                ),
                TextInfoPrivacyCellItem(forkString(R.string.settings_chat_effects_intensity_info))
            )
        }

        items += HeaderCellItem(forkString(R.string.settings_chat_effects_list_title))
        ChatEffectType.entries.forEach { effect ->
            items += RadioCellItem(
                text = forkString(effect.displayNameRes),
                isChecked = isFeatureEnabled && selectedEffect == effect,
                onClickAction = Callbacks.Callback1<RadioCell> { cell ->
                    if (isFeatureEnabled && selectedEffect == effect) return@Callback1

                    // While the feature is off, tapping an effect opens the warning first; that
                    // effect is applied only if the user presses OK.
                    if (!isFeatureEnabled) {
                        showPerformanceWarningDialog(effect)
                        return@Callback1
                    }

                    // sameSection is true when the intensity rows neither appear nor vanish; only
                    // then is the rebind animated. Going from an intensity effect to one without
                    // removes 3 rows above the list, which would make the tapped row jump.
                    val sameSection = (selectedEffect?.hasIntensitySupport == true) == effect.hasIntensitySupport
                    // Records the tapped row's current top so the same effect can be placed at the
                    // same screen position after the rebind.
                    val anchor = EffectScrollAnchor(effect, cell.top)
                    val collapseOffsetBeforeRebind = currentCollapseOffsetPx
                    selectedEffect = effect
                    lastSelectedEffect = effect
                    updateAll(anchor, sameSection, collapseOffsetBeforeRebind)
                }
            )
        }
    }

    /**
     * The plain variant rebinds with animation and resyncs the header from the real scroll
     * position after layout.
     */
    private fun updateAll() {
        listView.updateItems(true)
        updatePinnedViews()
    }

    private fun updateAll(
        scrollAnchor: EffectScrollAnchor,
        animated: Boolean,
        collapseOffsetPx: Int
    ) {
        // Set before the rebind so scroll callbacks fired by updateItems and the anchor scroll
        // keep the header at its old collapse. It is cleared after the next layout in
        // normalizeRestoredScroll.
        forcedCollapseOffsetPx = collapseOffsetPx
        listView.updateItems(animated)
        restoreEffectScrollAnchor(scrollAnchor)
        updatePinnedViews(collapseOffsetPx)
        listView.post {
            normalizeRestoredScroll()
        }
    }

    /**
     * Without an explicit offset, the sync is posted so it reads the padding row after layout;
     * with one, the offset is applied at once. The preview effect is rebuilt on every call from
     * the current state.
     */
    private fun updatePinnedViews(collapseOffsetPx: Int? = null) {
        if (collapseOffsetPx == null) {
            listView.post { syncPreviewHeightWithScroll() }
        } else {
            applyCollapseOffset(collapseOffsetPx)
        }
        effectPreviewCell.setEffect(
            if (isFeatureEnabled) {
                selectedEffect?.let {
                    DecorationEffectProvider.createEffect(it, effectIntensityMultiplier = intensityPercent / 100f)
                }
            } else {
                null
            }
        )
        effectPreviewCell.setTitle(forkString(R.string.settings_chat_effects_preview))
        toggleCell.setTextAndCheck(
            forkString(R.string.settings_chat_effects_title),
            isFeatureEnabled,
            false
        )
    }

    private fun applyToggle() {
        isFeatureEnabled = !isFeatureEnabled
        if (isFeatureEnabled) {
            // Re-enabling restores the last chosen effect, or the first declared effect if none
            // was ever chosen.
            val effect = lastSelectedEffect ?: ChatEffectType.entries.first()
            selectedEffect = effect
            lastSelectedEffect = effect
        }
        updateAll()
        listView.scrollToPosition(0)
    }

    /**
     * A non-null effect comes from a radio tap and enables that effect. Null comes from the toggle
     * and goes through applyToggle, which flips off to on. Cancel changes nothing.
     */
    private fun showPerformanceWarningDialog(effect: ChatEffectType? = null) {
        AlertDialog.Builder(context).apply {
            setTitle(forkString(R.string.settings_chat_effects_performance_warning_title))
            setMessage(forkString(R.string.settings_chat_effects_performance_warning_message))
            setPositiveButton(telegramString(R.string.OK)) { _, _ ->
                if (effect != null) {
                    isFeatureEnabled = true
                    selectedEffect = effect
                    lastSelectedEffect = effect
                    updateAll()
                    listView.scrollToPosition(0)
                } else {
                    applyToggle()
                }
            }
            setNegativeButton(telegramString(R.string.Cancel), null)
        }.create().also(::showDialog)
    }

    private fun restoreEffectScrollAnchor(scrollAnchor: EffectScrollAnchor?) {
        if (scrollAnchor == null) return
        val layoutManager = listView.layoutManager as? LinearLayoutManager ?: return
        val totalItems = listView.adapter?.itemCount ?: return
        // The position uses the newly selected effect's section layout, e.g. ordinal 2 with
        // intensity rows gives 2 + 3 + 1 + 2 = 8. Clamping keeps it inside the adapter.
        val targetPosition = getEffectPosition(
            scrollAnchor.effect,
            selectedEffect?.hasIntensitySupport == true
        ).coerceIn(0, totalItems - 1)
        layoutManager.scrollToPositionWithOffset(targetPosition, scrollAnchor.offsetFromTopPx)
    }

    /**
     * Runs one frame after the anchor restore, and hands control of the header back to the real
     * scroll position.
     */
    private fun normalizeRestoredScroll() {
        forcedCollapseOffsetPx = null
        val layoutManager = listView.layoutManager as? LinearLayoutManager ?: return
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition) ?: return

        // If the restore left the first row below the top of the list, the list is scrolled by
        // that gap before the header is resynced.
        if (firstVisiblePosition == 0 && firstVisibleView.top > 0) {
            listView.scrollBy(0, firstVisibleView.top)
        }

        syncPreviewHeightWithScroll()
    }

    // Adapter position of the effect's radio item
    private fun getEffectPosition(effect: ChatEffectType, hasIntensitySection: Boolean): Int {
        // Example: ordinal 0 with no intensity rows gives 2 + 0 + 1 + 0 = 3.
        return TOP_PADDING_ITEM_COUNT +
            (if (hasIntensitySection) INTENSITY_SECTION_ITEM_COUNT else 0) +
            EFFECT_LIST_HEADER_ITEM_COUNT +
            effect.ordinal
    }

    private fun configurePreviewBehavior(container: FrameLayout, pinnedHeader: LinearLayout) {
        isLandscapeLayout = isLandscape()
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A user drag ends any held offset, so the header follows the finger again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && forcedCollapseOffsetPx != null) {
                    forcedCollapseOffsetPx = null
                    syncPreviewHeightWithScroll()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                syncPreviewHeightWithScroll()
            }
        })

        // When the header's real height differs from the stored one, the padding row is rebuilt
        // with the new height. This is posted so the item update runs after the current layout
        // pass.
        pinnedHeader.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (expandedHeaderHeightPx != pinnedHeader.height) {
                expandedHeaderHeightPx = pinnedHeader.height
                listView.post {
                    listView.updateItems(false)
                    syncPreviewHeightWithScroll()
                }
            }
        }

        // The preview heights depend on orientation, so a switch resets the full preview height
        // and re-applies the collapse.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val nextIsLandscape = isLandscape()
            if (isLandscapeLayout != nextIsLandscape) {
                isLandscapeLayout = nextIsLandscape
                effectPreviewCell.setPreviewHeight(expandedPreviewHeightPx)
                syncPreviewHeightWithScroll()
            }
        }
    }

    /**
     * Measures the header at full screen width with unbounded height, giving the padding height
     * before the first layout.
     */
    private fun prepareInitialHeaderState(pinnedHeader: LinearLayout) {
        effectPreviewCell.setPreviewHeight(expandedPreviewHeightPx)
        effectPreviewCell.setVisiblePreviewHeight(expandedPreviewHeightPx)
        pinnedHeader.measure(
            View.MeasureSpec.makeMeasureSpec(
                context.resources.displayMetrics.widthPixels,
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        expandedHeaderHeightPx = pinnedHeader.measuredHeight
    }

    private fun syncPreviewHeightWithScroll() {
        // A held offset wins over the one derived from scrolling.
        applyCollapseOffset(forcedCollapseOffsetPx ?: getCollapseOffsetPx())
    }

    /**
     * Only the preview's visible height shrinks; the toggle and divider are translated instead.
     * Portrait example: expanded 180dp, collapsed 120dp, so the maximum offset is 60dp. A request
     * of 80dp is clamped to 60dp, leaving 120dp visible and moving both views up 60dp.
     */
    private fun applyCollapseOffset(collapseOffsetPx: Int) {
        val maxCollapseOffset = expandedPreviewHeightPx - collapsedPreviewHeightPx
        val safeOffset = collapseOffsetPx.coerceIn(0, maxCollapseOffset)
        currentCollapseOffsetPx = safeOffset

        val visiblePreviewHeight = expandedPreviewHeightPx - safeOffset
        effectPreviewCell.setVisiblePreviewHeight(visiblePreviewHeight)

        val translationY = -safeOffset.toFloat()
        toggleCell.translationY = translationY
        dividerView.translationY = translationY
    }

    /**
     * At the top, the padding row's bottom equals the header height, so the offset is 0. If the
     * header is 300px and the padding bottom is 250px, the offset is 50px. If the padding row has
     * scrolled out of the attached children, the header is fully collapsed.
     */
    private fun getCollapseOffsetPx(): Int {
        val maxCollapseOffset = expandedPreviewHeightPx - collapsedPreviewHeightPx
        val paddingView = findChildByViewType(ViewTypes.TOP_PADDING) ?: return maxCollapseOffset

        return (expandedHeaderHeightPx - paddingView.bottom)
            .coerceIn(0, maxCollapseOffset)
    }

    /**
     * Checks only children currently attached to the list, not the whole adapter.
     */
    private fun findChildByViewType(viewType: Int): View? {
        for (index in 0 until listView.childCount) {
            val child = listView.getChildAt(index)
            if (listView.getChildViewHolder(child).itemViewType == viewType) {
                return child
            }
        }
        return null
    }

    private val expandedPreviewHeightPx: Int
        get() = if (isLandscape()) 100.dpToPx() else 180.dpToPx()

    private val collapsedPreviewHeightPx: Int
        get() = if (isLandscape()) 80.dpToPx() else 120.dpToPx()

    /**
     * Tablets always get the portrait heights.
     */
    private fun isLandscape(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !AndroidUtilities.isTablet()

    private companion object {
        // These counts must match the row order built in fillItems.
        private const val TOP_PADDING_ITEM_COUNT = 2
        private const val EFFECT_LIST_HEADER_ITEM_COUNT = 1
        private const val INTENSITY_SECTION_ITEM_COUNT = 3

        // Sixteen values: 50, 60, ... 200.
        private val INTENSITY_STEPS by unsafeLazy { (50..200 step 10).toList().toIntArray() }
    }

    /**
     * Blank row that reserves space under the pinned header. Any two padding items count as the
     * same row, but a height change counts as new content and causes a rebind.
     */
    private class TopPaddingItem(
        private val heightPx: Int
    ) : SimpleItem(ViewTypes.TOP_PADDING, enableSelector = false) {

        override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                height = heightPx
            }
        }

        override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
            return other is TopPaddingItem
        }

        override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
            return item is TopPaddingItem && heightPx == item.heightPx
        }
    }

    /**
     * The effect whose row was tapped, and that row's top in pixels within the list before the
     * rebind.
     */
    private data class EffectScrollAnchor(
        val effect: ChatEffectType,
        val offsetFromTopPx: Int
    )
}
