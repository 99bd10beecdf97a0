/*
 * Edits sending options for the current account: silent sending, combining messages and the font
 * used for sent messages. A local OtherSettings copy overrides the base property, is filled from
 * the base value in readSettings, is replaced by each edited copy and is written through
 * otherManager in saveSettings. On the two switches, the check box changes the value, while
 * tapping the row only opens an explanation dialog. The font row opens a dialog with one radio
 * cell per available font.
 */
package com.dalsaLix.fork.ui.fragment

import android.widget.LinearLayout
import com.dalsaLix.fork.enums.SentMessageFontType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.utils.dialogs.showInfoDialog
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell

class MessagesSendingSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Shadows the base otherSettings so edits stay local until saveSettings; readSettings must set
     * it before fillItems runs.
     */
    override lateinit var otherSettings: OtherSettings

    override fun getActionBarTitle() = forkString(R.string.sending_settings_send)

    override fun readSettings() {
        // super reads the base class value, not this override, which is still unset at this point.
        otherSettings = super.otherSettings
    }

    override fun saveSettings() {
        otherManager.setSettings(otherSettings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // Computed once per fillItems from the stored font through orDefaultIfUnavailable. The
        // value text, the checked radio cell and the rich style hint all use this value.
        val sentFont = otherSettings.sentMessageFont.orDefaultIfUnavailable(currentAccount)
        items.addAll(
            TextCheckCellItem(
                text = telegramString(R.string.SendWithoutSound),
                isChecked = otherSettings.isSilentSendingEnabled,
                onCheckBoxToggleAction = {
                    otherSettings = otherSettings.toggleSilentSendingEnabled()
                },
                onClickAction = {
                    showInfoDialog(
                        forkString(R.string.settings_tools_silent_sending)
                    )
                }
            ),
            TextCheckCellItem(
                text = forkString(R.string.settings_tools_combine_messages),
                isChecked = otherSettings.isCombineMessagesEnabled,
                onCheckBoxToggleAction = {
                    otherSettings = otherSettings.toggleCombineMessagesEnabled()
                },
                onClickAction = {
                    showInfoDialog(
                        forkString(R.string.settings_tools_combine_messages_hint)
                    )
                }
            ),
            TextSettingsCellItem(
                text = forkString(R.string.settings_tools_sent_message_font),
                valueText = sentFont.title,
                onClickAction = {
                    val fontTypes = SentMessageFontType.availableValues(currentAccount)
                    val builder = AlertDialog.Builder(context).apply {
                        setTitle(forkString(R.string.settings_tools_sent_message_font))
                        setSubtitle(null)
                        // With a null listener, Cancel only closes the dialog and leaves the font
                        // unchanged.
                        setNegativeButton(forkString(R.string.common_cancel), null)
                    }
                    val linearLayout = LinearLayout(this.context).apply {
                        orientation = LinearLayout.VERTICAL
                    }
                    fontTypes.forEach { fontType ->
                        val cell = RadioColorCell(context).apply {
                            setHorizontalPadding(4)
                            setCheckColor(
                                Theme.getColor(Theme.key_radioBackground, null as Theme.ResourcesProvider?),
                                Theme.getColor(Theme.key_dialogRadioBackgroundChecked, null as Theme.ResourcesProvider?)
                            )
                            // A cell is checked only for the font captured when the list was
                            // filled.
                            setTextAndValue(fontType.title, fontType == sentFont)
                            setOnClickListener {
                                // Tapping the font that is already selected changes nothing and
                                // leaves the dialog open.
                                if (fontType == sentFont) return@setOnClickListener
                                otherSettings = otherSettings.setSentMessageFont(fontType)
                                // Refreshes the list after the font changes, then closes the
                                // dialog through the builder's dismiss runnable.
                                listView.updateItems()
                                builder.getDismissRunnable().run()
                            }
                        }
                        linearLayout.addView(cell)
                    }
                    builder.setView(linearLayout)
                    showDialog(builder.create())
                }
            ),
        )

        // The hint is appended after the three rows only when the font computed at the start of
        // fillItems has a rich style.
        if (sentFont.isRichStyle) {
            items += TextInfoPrivacyCellItem(
                forkString(R.string.settings_tools_sent_message_font_rich_hint),
                false
            )
        }
    }
}
