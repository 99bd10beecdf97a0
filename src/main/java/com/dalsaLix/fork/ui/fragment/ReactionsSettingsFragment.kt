/*
 * Builds a per-account reactions settings screen as a list of items and keeps the user's edits in
 * a private `settings` field. `readSettings` loads that field from `reactionsSettings`, and each
 * click handler replaces it with the value returned by a `ReactionsSettings` call, then calls
 * `listView.updateItems()` so the rows are rebuilt from the new value. `saveSettings` hands the
 * field to `reactionsManager`. A bottom sheet lists each `ReactionsDialogType` as a check box and
 * writes the chosen set back only when Save is pressed. `readSettings` must run before `fillItems`
 * or the sheet, because reading a `lateinit` field before assignment throws
 * `UninitializedPropertyAccessException`.
 */
package com.dalsaLix.fork.ui.fragment

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.dalsaLix.fork.enums.ReactionsDialogType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.reactions.ReactionsSettings
import com.dalsaLix.fork.recycler.item.base.NotificationsCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.storage.data.utils.extentions.joinBySpacedComma
import com.dalsaLix.utils.extentions.common.setHorizontalPadding

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.DocumentObject
import org.telegram.messenger.ImageLocation
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextCheckBoxCell
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.ReactionsDoubleTapManageActivity

class ReactionsSettingsFragment : BaseAccountSettingsFragment() {

    override fun getActionBarTitle(): String {
        return telegramString(R.string.Reactions)
    }


    /**
     * Working copy of the screen's settings. Every edit reassigns it, and nothing leaves this
     * fragment until `saveSettings` runs.
     */
    private lateinit var settings: ReactionsSettings

    override fun readSettings() {
        settings = reactionsSettings
    }

    override fun saveSettings() {
        // Edits made on this screen reach the manager only here, as the value `settings` holds at
        // the time of the call.
        reactionsManager.setSettings(settings)
    }


    /**
     * The enable switch and its hint are always added. The popup-reactions and double-tap rows are
     * added only while reactions are enabled, so toggling the switch adds or removes them on the
     * next rebuild.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        // `takeIf` makes the hint text null whenever reactions are enabled, so the hint carries
        // text only while they are off.
        items.addAll(
            TextCheckCellItem(
                true,
                isChecked = settings.isSettingsEnabled,
                text = telegramString(R.string.EnableReactions),
                onClickAction = {
                    settings = settings.toggleSettingsEnabled()
                    listView.updateItems()
                },
            ),
            TextInfoPrivacyCellItem(
                text = forkString(R.string.settings_reactions_enable_hint)
                    .takeIf { !settings.isSettingsEnabled },
            ),
        )

        if (settings.isSettingsEnabled) {
            // A single list of titles drives both the summary text and the check state. With two
            // enabled types titled A and B, the value is "A, B" and the box is checked; with none,
            // the value is `common_off` and the box is unchecked.
            val enabledDialogTypeTitles = settings.getEnabledDialogTypes().map { it.title }

            // The check box and the row do different things. The box flips every dialog type at
            // once through `toggleAllDialogTypesEnabled`, while tapping the row opens the sheet
            // for choosing types one by one.
            items.addAll(
                NotificationsCheckCellItem(
                    text = forkString(R.string.settings_tools_message_popup_reactions),
                    value = when  {
                        enabledDialogTypeTitles.isNotEmpty() -> enabledDialogTypeTitles.joinBySpacedComma()
                        else -> forkString(R.string.common_off)
                    },
                    isChecked = enabledDialogTypeTitles.isNotEmpty(),
                    onCheckBoxToggleAction = {
                        settings = settings.toggleAllDialogTypesEnabled()
                        listView.updateItems()
                    },
                    onClickAction = {
                        showEnabledDialogTypesBottomSheet()
                    },
                ),

                TextSettingsCellItem(
                    text = telegramString(R.string.DoubleTapSetting),
                    valueText = when {
                        else -> forkString(R.string.common_off).takeIf { !settings.isQuickEnabled }
                    },

                    onValueBackupImageViewBindAction = when {
                        // Binds an icon only when double-tap is enabled; otherwise the bind action
                        // is null. The reaction is looked up by `doubleTapReaction` in
                        // `reactionsMap`, and the safe cast yields null when the key is absent or
                        // maps to another type. In that case the image view is left as it is.
                        settings.isQuickEnabled -> { view ->
                            val reaction = mediaDataController
                                .reactionsMap[mediaDataController.doubleTapReaction]
                                    as? TLRPC.TL_availableReaction

                            if (reaction != null) {
                                // Loads the reaction's static icon as a webp with the "100_100"
                                // filter. An SVG thumb tinted with `key_windowBackgroundGray`
                                // serves as the placeholder while it loads.
                                view.imageReceiver.setImage(
                                    ImageLocation.getForDocument(reaction.static_icon),
                                    "100_100",
                                    DocumentObject
                                        .getSvgThumb(
                                            reaction.static_icon.thumbs,
                                            Theme.key_windowBackgroundGray,
                                            1.0f
                                        ),
                                    "webp",
                                    reaction,
                                    1
                                )
                            }
                        }
                        else -> null
                    },
                    onClickAction = {
                        presentFragment(ReactionsDoubleTapManageActivity())
                    }
                ),
            )
        }
    }


    /**
     * Lays out a frame that holds a scrolling list of check cells on top. Below the list sit a
     * 1-pixel divider and a 52-high bar with Cancel on the start side and Save on the end side.
     */
    private fun showEnabledDialogTypesBottomSheet() {
        val builder = BottomSheet.Builder(context)
        builder.setTitle(forkString(R.string.settings_interface_message_popup_items), true)
        builder.setApplyBottomPadding(false)


        val container = FrameLayout(context).also {
            builder.setCustomView(it)
        }


        val scrollView = ScrollView(context)
        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Creates one cell per enum entry in declaration order. Each cell's tag holds its type so
        // Save can map checked cells back to types, and the last entry gets no divider.
        val textCheckBoxCells = ReactionsDialogType
            .entries.map { dialogType ->
                TextCheckBoxCell(context, true, false).apply {
                    tag = dialogType
                    background = Theme.getSelectorDrawable(false)
                    setTextAndCheck(
                        /* text = */ dialogType.title,
                        /* checked = */ settings.isDialogTypeEnabled(dialogType),
                        /* divider = */ dialogType != ReactionsDialogType.entries.last()
                    )
                    // A tap only flips the cell's own check mark. `settings` stays unchanged until
                    // Save.
                    setOnClickListener { isChecked = !isChecked }
                    linearLayout.addView(this, LayoutHelper.createLinear(-1, 50))
                }
            }

        scrollView.addView(linearLayout)
        // A bottom margin of 53 equals the 52-high button bar plus the 1-high divider, so the list
        // ends just above both.
        container.addView(
            /* child = */ scrollView,
            /* params = */ LayoutHelper.createFrame(
                /* width = */ LayoutHelper.MATCH_PARENT,
                /* height = */ LayoutHelper.WRAP_CONTENT,
                /* gravity = */ Gravity.TOP,
                /* leftMargin = */ 0,
                /* topMargin = */ 0,
                /* rightMargin = */ 0,
                /* bottomMargin = */ 53,
            )
        )

        val buttonsContainer = FrameLayout(context).apply {
            val lrPadding = dpToPx(8)
            setPadding(
                /* left = */ lrPadding,
                /* top = */ lrPadding,
                /* right = */ lrPadding,
                /* bottom = */ lrPadding,
            )
        }


        val cancelTextView = TextView(context).apply {
            gravity = Gravity.CENTER

            text = telegramString(R.string.Cancel).uppercase()
            typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
            setTextSize(/* unit = */ TypedValue.COMPLEX_UNIT_DIP, /* size = */ 14f)
            setTextColor(Theme.getColor(Theme.key_dialogTextBlue2))

            setHorizontalPadding(10)
            // Closes the sheet without touching `settings`, so any toggles made in the sheet are
            // discarded.
            setOnClickListener { builder.dismissRunnable.run() }
        }

        buttonsContainer.addView(
            /* child = */ cancelTextView,
            /* params = */ LayoutHelper.createFrame(
                /* width = */ LayoutHelper.WRAP_CONTENT,
                /* height = */ 36,
                /* gravity = */ Gravity.START or Gravity.TOP,
            )
        )


        val saveTextView = TextView(context).apply {
            gravity = Gravity.CENTER

            text = telegramString(R.string.Save).uppercase()
            typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
            setTextSize(/* unit = */ TypedValue.COMPLEX_UNIT_DIP, /* size = */ 14f)
            setTextColor(Theme.getColor(Theme.key_dialogTextBlue2))

            setHorizontalPadding(10)
            setOnClickListener {
                // Dismisses the sheet first, then collects the checked cells' tags. The types come
                // out in enum order because `textCheckBoxCells` follows `entries`.
                builder.dismissRunnable.run()

                // The returned value replaces the working copy. If no box is checked, an empty
                // list is passed, and after the rebuild the popup row shows `common_off`
                // unchecked.
                settings = settings.setEnabledDialogTypes(
                    textCheckBoxCells.filter(TextCheckBoxCell::isChecked).map { checkBoxCell ->
                        checkBoxCell.tag as ReactionsDialogType
                    }
                )

                listView.updateItems()
            }
        }

        buttonsContainer.addView(
            /* child = */ saveTextView,
            /* params = */ LayoutHelper.createFrame(
                /* width = */ LayoutHelper.WRAP_CONTENT,
                /* height = */ 36,
                /* gravity = */ Gravity.END or Gravity.TOP,
            )
        )


        val spaceView = View(context).apply {
            setBackgroundColor(Theme.getColor(Theme.key_divider))
        }

        // A bottom margin of 52 places this 1-high divider directly on top of the button bar.
        container.addView(
            /* child = */ spaceView,
            /* params = */ LayoutHelper.createFrame(
                /* width = */ LayoutHelper.MATCH_PARENT,
                /* height = */ 1,
                /* gravity = */ Gravity.BOTTOM,
                /* leftMargin = */ 0,
                /* topMargin = */ 0,
                /* rightMargin = */ 0,
                /* bottomMargin = */ 52,
            )
        )

        container.addView(
            /* child = */ buttonsContainer,
            /* params = */ LayoutHelper.createFrame(
                /* width = */ LayoutHelper.MATCH_PARENT,
                /* height = */ 52,
                /* gravity = */ Gravity.BOTTOM,
            )
        )


        builder.create().also {
            // Swipe dismissal is turned off. Closing the sheet by any path other than Save leaves
            // `settings` unchanged.
            it.setCanDismissWithSwipe(false)
            showDialog(it)
        }
    }

}
