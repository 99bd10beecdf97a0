/*
 * Keeps one account's text formatting settings (the panel type, plus an enabled flag and an order
 * for each formatting item) in preferences and converts them to and from a sync state.
 * readPreferences builds the settings, diffSettings writes changes back and records them in the
 * sync state, and mapSettingsToFeatureSyncState and applyFromSync translate whole objects in each
 * direction. Separately, the manager keeps a snapshot of the style flags found in an edit field's
 * selection. updateAllSpans rebuilds that snapshot, the query methods read it, and replaceSpans
 * toggles one style across it while rewriting the spans in the text to match.
 */
package com.dalsaLix.fork.manager

import android.text.Spanned
import android.text.style.CharacterStyle
import android.view.View
import com.dalsaLix.fork.enums.FormattingPanelType
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.text_formatting.FormattingItemSettings
import com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.isSingletonList
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.text_formatting.FormattingItemState
import com.dalsaLix.storage.domain.model.sync.text_formatting.TextFormattingState
import com.dalsaLix.ui.formatting_panel.FormattingPanel
import com.dalsaLix.utils.extentions.common.withForkPrefix
import java.lang.ref.WeakReference
import org.telegram.messenger.MediaDataController
import org.telegram.ui.Components.EditTextCaption
import org.telegram.ui.Components.TextStyleSpan
import org.telegram.ui.Components.URLSpanReplacement

class TextFormattingManager(
        accountId: Int,
        ) : BaseAccountSettingsManager<TextFormattingSettings, TextFormattingState>(accountId), SettingsSynchronizer<TextFormattingSettings, TextFormattingState> {

    /**
     * Holds one entry for each word and each separating space of the last selection passed to
     * updateAllSpans; replaceSpans changes these entries in place.
     */
    private val internalSpanFlags = mutableListOf<TextStyle>()

    /**
     * Held weakly, so keeping the manager does not keep the panel from being collected; get() may
     * return null after that.
     */
    private var formattingPanelRef: WeakReference<FormattingPanel>? = null

    /**
     * A half-open range [wordStartIndex, wordEndIndex) of the text with its combined style bits,
     * its link (empty if none) and those bits split into single flags. replaceSpans edits flags
     * and flagsSummary together, so equality and hash cover both.
     */
    class TextStyle(val wordStartIndex: Int, val wordEndIndex: Int,
                    var flagsSummary: Int, val url: String,
                    val flags: MutableList<Int>) {
        fun isInBounds(sequence: CharSequence?): Boolean {
            // Requires a non-empty range that lies within the sequence; for example, 2..5 passes
            // on a text of length 5, while 2..6 or 5..5 fails.
            return sequence != null && wordStartIndex >= 0 && wordStartIndex < wordEndIndex && wordEndIndex <= sequence.length
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TextStyle) return false

            if (wordStartIndex != other.wordStartIndex) return false
            if (wordEndIndex != other.wordEndIndex) return false
            if (flagsSummary != other.flagsSummary) return false
            if (url != other.url) return false
            if (flags != other.flags) return false

            return true
        }

        override fun hashCode(): Int {
            var result = wordStartIndex.hashCode()
            result = 31 * result + wordEndIndex.hashCode()
            result = 31 * result + flagsSummary.hashCode()
            result = 31 * result + url.hashCode()
            result = 31 * result + flags.hashCode()
            return result
        }

        override fun toString(): String {
            return "TextStyle(wordStartIndex=$wordStartIndex, wordEndIndex=$wordEndIndex, flagsSummary=$flagsSummary, url=$url, flags=$flags)"
        }
    }


    companion object {
        /**
         * Lists the flags of supported types that have one, in supportedItems order, and is
         * computed on first access.
         */
        val TEXT_STYLE_FLAGS by unsafeLazy {
            MessageFormattingType
                    .supportedItems
                    .filter { it.hasTextStyleFlag }
                    .map { it.textStyleFlag }
        }
    }

    override val managerName: String
        get() = "textFormatting"

    /**
     * Yields two keys per supported item plus the panel key, so n items give 2n+1 keys.
     */
    override fun getPreferenceKeys(): List<String> =
        buildList {
            for (key in MessageFormattingType.supportedItems) {
                addAll(
                        listOf(
                                PreferenceKeys.isItemEnabled(key),
                                PreferenceKeys.itemPosition(key)
                        )
                )
            }
            add(PreferenceKeys.panelType)
        }

    override fun readPreferences(): TextFormattingSettings {
        val sp = preferences

        // The stored name is matched case-insensitively. A missing or unknown name falls back to
        // the default from the first enum constant.
        val panelType = sp.getString(PreferenceKeys.panelType, null)
                ?.let { typeName -> FormattingPanelType.values().find { it.name.equalsIgnoreCase(typeName) } }
                ?: FormattingPanelType.values().first().default

        // Every supported item gets an entry; a missing preference falls back to the item's
        // enabled default and its addingOrder.
        val items = MessageFormattingType.supportedItems.associateWith { itemType ->
            FormattingItemSettings(
                    itemType = itemType,
                    isEnabled = sp.getBoolean(
                            PreferenceKeys.isItemEnabled(itemType),
                            itemType.isEnabledByDefault
                    ),
                    order = sp.getInt(
                            PreferenceKeys.itemPosition(itemType),
                            itemType.addingOrder
                    ),
            )
        }

        return TextFormattingSettings(
                panelType = panelType,
                items = items
        )
    }

    /**
     * Writes changed settings to preferences and, when a sync state is supplied, records the panel
     * name and the added, changed or removed items in it. shouldUpdateUI receives whether the
     * panel type or the items changed.
     */
    override fun diffSettings(
            oldSettings: TextFormattingSettings,
            newSettings: TextFormattingSettings,
            stateLazy: Lazy<TextFormattingState?>?,
            shouldUpdateUI: BooleanWrapper,
            ) {
        val newPanelType = newSettings.panelType
        val panelTypeChanged = oldSettings.panelType != newPanelType
        // The preference and the sync state are touched only on an actual change, and stateLazy is
        // evaluated only then.
        if (panelTypeChanged) {
            preferences.edit().putString(PreferenceKeys.panelType, newPanelType.name).apply()
            stateLazy?.value?.panelType = newPanelType.name
        }
        shouldUpdateUI.orAssign(panelTypeChanged)

        // Items are keyed by enum name so that old and new can be matched and so that the keys
        // match the sync state's item keys.
        val oldItemsByName = oldSettings.items.mapKeys { it.key.name }
        val newItemsByName = newSettings.items.mapKeys { it.key.name }

        // Keeps the entries that are new or differ from the old value; for example, old {A, B} and
        // new {A', C} give {A', C}.
        val diff = newItemsByName
                .mapNotNull { newItem ->
                    val oldItem = oldItemsByName[newItem.key]
                    return@mapNotNull when {
                        oldItem == newItem.value -> null
                        else -> newItem.toPair()
                    }
                }
                .toMap()
        // Names present only in the old settings are mapped to null, so in the example above this
        // yields {B: null}, which marks B as removed in the sync state.
        val removeDiff = oldItemsByName
                .mapNotNull { (oldItemKey, oldItemValue) ->
                    return@mapNotNull when {
                        oldItemKey in newItemsByName -> null
                        else -> oldItemKey to oldItemValue
                    }
                }
                .toMap()
                .mapValues { null }
        var itemsChanged = false
        // On any difference every new item is rewritten to preferences, not only the changed ones;
        // the keys of removed items are left in place.
        if (diff.isNotEmpty() || removeDiff.isNotEmpty()) {
            newItemsByName.forEach {
                val (key, value) = it.value.let { item ->
                    PreferenceKeys.isItemEnabled(item.itemType) to item.isEnabled
                }
                preferences.edit().putBoolean(key, value).apply()

                val (itemKey, order) = it.value.let { item ->
                    PreferenceKeys.itemPosition(item.itemType) to item.order
                }
                preferences.edit().putInt(itemKey, order).apply()
            }
            // Only the changed, added and removed items go into the sync state, and removed items
            // stay null there.
            stateLazy?.value?.items = (diff + removeDiff)
                    .mapValues { (_, state) ->
                        state?.let { fState ->
                            FormattingItemState(
                                    itemType = fState.itemType.name,
                                    isEnabled = fState.isEnabled,
                                    order = fState.order
                            )
                        }
                    }
            itemsChanged = true
        }
        shouldUpdateUI.orAssign(itemsChanged)
    }

    override fun newFeatureSyncStateInstance() = TextFormattingState()

    /**
     * Attaches this feature's state to the shared sync state object.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: TextFormattingState) {
        syncState.textFormattingState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: TextFormattingSettings): TextFormattingState {
        val panelType = settings.panelType.name
        // Entries with a null value are skipped, and each remaining item is keyed by its enum
        // name.
        val items = settings.items.mapNotNull {
            it.value?.let { current ->
                current.itemType.name to FormattingItemState(
                        itemType = current.itemType.name,
                        isEnabled = current.isEnabled,
                        order = current.order
                )
            }
        }.toMap()
        return TextFormattingState(
                panelType = panelType,
                items = items
        )
    }

    /**
     * An absent or unknown panel name keeps the old panel type. Item states that are null or name
     * an unknown type are dropped, and if the state carries no item map, the settings are returned
     * without an item merge.
     */
    override fun applyFromSync(
            oldSettings: TextFormattingSettings,
            featureSyncState: TextFormattingState
            ): TextFormattingSettings {
        val newPanelType = featureSyncState.panelType
                ?.let { type ->
                    FormattingPanelType
                            .values()
                            .firstOrNull { it.name.equalsIgnoreCase(type) }
                }
                ?.let { newSettings ->
                    oldSettings.setPanelType(newSettings)
                }
                ?: oldSettings

        val newItems = featureSyncState.items
                ?.mapNotNull {
                    it.value?.let { state ->
                        MessageFormattingType
                                .values()
                                .firstOrNull { type ->
                                    type.name.equalsIgnoreCase(state.itemType)
                                }
                                ?.let { type ->
                                    type to FormattingItemSettings(
                                            itemType = type,
                                            isEnabled = state.isEnabled,
                                            order = state.order
                                    )
                                }
                    }
                }
                ?.toMap()

        return if (newItems != null) {
            newPanelType.mergeItems(newItems)
        } else {
            newPanelType
        }
    }


    /**
     * Returns a new list, but the TextStyle objects in it are the same ones replaceSpans later
     * changes.
     */
    fun getSpanFlags() = internalSpanFlags.toList()

    fun hasSingleSpan() = internalSpanFlags.isSingletonList()

    /**
     * Gives the link of the first entry, or null when there are no entries or that link is empty.
     */
    fun getFirstSpanUrl() = internalSpanFlags
            .firstOrNull()
            ?.takeIf { it.url.isNotEmpty() }
            ?.url

    /**
     * An entry counts when it has at least one flag or a link and its flags do not include 4.
     */
    fun hasNonMonoStyles() = internalSpanFlags
            .any { span ->
                when {
                    (span.flags.isEmpty() && span.url.isEmpty())
                            || span.flags.contains(4) -> false

                    else -> true
                }
            }

    fun setFormattingPanel(panel: FormattingPanel?) {
        formattingPanelRef = when {
            panel != null -> WeakReference(panel)
            else -> null
        }
    }

    fun resetFormattingPanel() {
        formattingPanelRef = null
    }

    /**
     * Walks the selection split on single spaces and adds an entry for each non-empty word and for
     * each space before the selection end. For a selection at 10..15 reading "ab cd", this gives
     * 10..12, then the space 12..13, then 13..15. Consecutive spaces yield empty words, which skip
     * the word entry but still add the space entry.
     */
    fun updateAllSpans(editText: EditTextCaption?) {
        if (editText != null) {
            var spanMinIndex = editText.selectionStart
            val spanMaxIndex = editText.selectionEnd
            internalSpanFlags.clear()
            editText
                    .selectedText
                    .split(" ")
                    .forEach { word ->
                        if (word.isNotEmpty()) {
                            addTextStyle(editText, spanMinIndex, spanMinIndex + word.length)
                        }
                        spanMinIndex += word.length

                        if (spanMinIndex < spanMaxIndex) {
                            // Adds the one-character entry for the separator and advances past it
                            // in the same step.
                            addTextStyle(editText, spanMinIndex, ++spanMinIndex)
                        }
                    }
        }
    }

    fun hasTag(tagFlag: Int): Boolean {
        return internalSpanFlags.any { flag -> flag.flags.contains(tagFlag) }
    }

    /**
     * Reads the style flag from the clicked view's MessageFormattingType tag; a missing tag or a
     * zero flag does nothing. If any entry already has the flag, the flag is removed only from
     * those entries; otherwise it is added to every entry.
     */
    fun replaceSpans(editText: EditTextCaption?, view: View) {
        if (editText != null) {
            (view.tag as? MessageFormattingType)
                    ?.textStyleFlag
                    ?.also { tag ->
                        if (tag != 0) {
                            val tagState = hasTag(tag)
                            if (tagState) {
                                internalSpanFlags.forEach { span ->
                                    if (span.flags.contains(tag)) {
                                        // flags holds the single bits that are set in
                                        // flagsSummary, so subtracting a flag that is present
                                        // clears exactly that bit.
                                        span.flags -= tag
                                        span.flagsSummary -= tag

                                        when {
                                            // When other bits remain, a fresh style span carrying
                                            // the remaining bits is applied over the range.
                                            span.flagsSummary != 0 -> MediaDataController.addStyleToText(
                                                    TextStyleSpan(
                                                            TextStyleSpan.TextStyleRun().apply {
                                                                flags = span.flagsSummary
                                                            }
                                                    ), span.wordStartIndex, span.wordEndIndex,
                                                    editText.text,
                                                    false
                                            )
                                            else -> {
                                                // When no bits remain, the range's style is set to
                                                // null; if the entry had a link and its range still
                                                // fits the text, a link span is then set over that
                                                // range again.
                                                MediaDataController.addStyleToText(
                                                        null,
                                                        span.wordStartIndex,
                                                        span.wordEndIndex,
                                                        editText.text,
                                                        false
                                                )
                                                when {
                                                    span.url.isNotEmpty() && span.isInBounds(editText.text) -> editText
                                                            .text
                                                            ?.setSpan(
                                                                    URLSpanReplacement(span.url),
                                                                    span.wordStartIndex,
                                                                    span.wordEndIndex,
                                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                                            )
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The two mutually exclusive flags cannot stay together, so the
                                // opposite flag is taken out before the new one is added. For
                                // example, a summary S holding 16384, toggled with 32768, becomes
                                // S - 16384 + 32768.
                                val oppositeFlag = getOppositeFlag(tag)
                                internalSpanFlags.forEach { span ->
                                    val hasRemoved = span.flags.remove(oppositeFlag)
                                    if (hasRemoved) {
                                        span.flagsSummary -= oppositeFlag
                                    }
                                    span.flags.add(tag)
                                    span.flagsSummary += tag
                                    // The last argument is true only when no opposite flag was
                                    // removed from this entry.
                                    MediaDataController.addStyleToText(
                                            TextStyleSpan(
                                                    TextStyleSpan.TextStyleRun().apply {
                                                        flags = span.flagsSummary
                                                    }
                                            ), span.wordStartIndex, span.wordEndIndex,
                                            editText.text,
                                            !hasRemoved
                                    )
                                }
                            }

                            // Runs after every entry has been updated, and the panel button shows
                            // the new state: on when the flag was added, off when it was removed.
                            editText.delegate?.onSpansChanged()
                            formattingPanelRef?.get()?.updateButtonState(view, !tagState)
                        }
                    }
        }
    }


    override fun onReload() {}

    override fun updateUI() {}

    /* Internals */

    private fun addTextStyle(
            editText: EditTextCaption,
            start: Int,
            end: Int,
            ) {
        // Collects every CharacterStyle span that overlaps the range. The bits of style spans and
        // of link spans' style runs are ORed with bit 0x200 masked out, and the link comes from
        // the last link span found.
        val spans = editText.text.getSpans(start, end, CharacterStyle::class.java)

        var flagsSummary = 0
        var link = ""
        for (span in spans) {
            when (span) {
                is TextStyleSpan -> flagsSummary = flagsSummary or (span.getStyleFlags() and 0x200.inv())
                is URLSpanReplacement -> {
                    link = span.url
                    flagsSummary = flagsSummary or (span.textStyleRun?.flags?.and(0x200.inv()) ?: 0)
                }
            }
        }
        internalSpanFlags.add(TextStyle(start, end, flagsSummary, link, extractFlagsToList(flagsSummary)))
    }

    /**
     * Keeps each known flag whose bits are all set; for example, a summary of 3 keeps flags 1 and
     * 2 if both are known.
     */
    private fun extractFlagsToList(flagsSummary: Int): MutableList<Int> {
        return TEXT_STYLE_FLAGS
                .filter { ((flagsSummary and it) == it) }
                .toMutableList()
    }

    // The two flags exclude each other
    private fun getOppositeFlag(flag: Int): Int {
        // Any other flag maps to 0.
        return when (flag) {
            16384 -> 32768
            32768 -> 16384
            else -> 0
        }
    }

    /**
     * Keys are built from enum constant names, so renaming a constant changes its keys, and values
     * stored under the old name are no longer read.
     */
    object PreferenceKeys {
        val panelType by lazy { "selectedFormattingPanelType".withForkPrefix() }

        fun isItemEnabled(itemType: MessageFormattingType) = "formattingItem_${itemType.name}_enabled".withForkPrefix()
        fun itemPosition(itemType: MessageFormattingType) = "formattingItem_${itemType.name}_position".withForkPrefix()
    }

}
